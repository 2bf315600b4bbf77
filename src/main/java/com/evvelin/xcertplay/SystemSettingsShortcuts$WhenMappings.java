package com.evvelin.xcertplay;

/**
 * Maps each Page ordinal to a case number starting at 1. Slots never assigned stay 0 and match no
 * case.
 */
public abstract class SystemSettingsShortcuts$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[SystemSettingsShortcuts$Page.values().length];
        // Each try lets a constant missing at run time leave only its own slot at 0, instead of
        // failing class initialization.
        try {
            mapping[SystemSettingsShortcuts$Page.SETTINGS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SystemSettingsShortcuts$Page.WIFI.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SystemSettingsShortcuts$Page.BLUETOOTH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SystemSettingsShortcuts$Page.TETHER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SystemSettingsShortcuts$Page.APP_INFO.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SystemSettingsShortcuts$Page.DEVELOPER.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SystemSettingsShortcuts$Page.SOUND.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        $EnumSwitchMapping$0 = mapping;
    }
}
