package com.evvelin.xcertplay;

/**
 * Help texts for the settings options.
 */
public final class OptionHelp {
    private OptionHelp() {
    }

    /**
     * Ordinal-to-case table for switches over ScreenRotation.Choice. A constant missing at runtime
     * keeps slot 0 and falls to the default branch.
     */
    public static abstract class WhenMappings {
        public static final int[] $EnumSwitchMapping$0;

        static {
            int[] choices = new int[ScreenRotation.Choice.values().length];
            try {
                choices[ScreenRotation.Choice.AUTO.ordinal()] = 1;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                choices[ScreenRotation.Choice.R0.ordinal()] = 2;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                choices[ScreenRotation.Choice.R90.ordinal()] = 3;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                choices[ScreenRotation.Choice.R180.ordinal()] = 4;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                choices[ScreenRotation.Choice.R270.ordinal()] = 5;
            } catch (NoSuchFieldError ignored) {
            }
            $EnumSwitchMapping$0 = choices;
        }
    }
}
