package com.evvelin.xcertplay;

/**
 * System settings pages the app can open as shortcuts.
 */
public final class SystemSettingsShortcuts {
    private SystemSettingsShortcuts() {
    }

    /**
     * Settings pages a shortcut can open.
     */
    public enum Page {
        SETTINGS,
        WIFI,
        BLUETOOTH,
        TETHER,
        APP_INFO,
        DEVELOPER,
        SOUND;

        Page() {
        }
    }

    /**
     * Maps each Page ordinal to a case number starting at 1. Slots never assigned stay 0 and match no
     * case.
     */
    public static abstract class WhenMappings {
        public static final int[] $EnumSwitchMapping$0;

        static {
            int[] mapping = new int[Page.values().length];
            // Each try lets a constant missing at run time leave only its own slot at 0, instead of
            // failing class initialization.
            try {
                mapping[Page.SETTINGS.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }
            try {
                mapping[Page.WIFI.ordinal()] = 2;
            } catch (NoSuchFieldError e) {
            }
            try {
                mapping[Page.BLUETOOTH.ordinal()] = 3;
            } catch (NoSuchFieldError e) {
            }
            try {
                mapping[Page.TETHER.ordinal()] = 4;
            } catch (NoSuchFieldError e) {
            }
            try {
                mapping[Page.APP_INFO.ordinal()] = 5;
            } catch (NoSuchFieldError e) {
            }
            try {
                mapping[Page.DEVELOPER.ordinal()] = 6;
            } catch (NoSuchFieldError e) {
            }
            try {
                mapping[Page.SOUND.ordinal()] = 7;
            } catch (NoSuchFieldError e) {
            }
            $EnumSwitchMapping$0 = mapping;
        }
    }
}
