package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Settings pages a shortcut can open.
 */
public enum SystemSettingsShortcuts$Page {
    SETTINGS,
    WIFI,
    BLUETOOTH,
    TETHER,
    APP_INFO,
    DEVELOPER,
    SOUND;

    private static final EnumEntries entries = new EnumEntriesList(values());

    SystemSettingsShortcuts$Page() {
    }
}
