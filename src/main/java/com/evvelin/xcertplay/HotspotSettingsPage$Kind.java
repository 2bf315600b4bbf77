package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Hotspot change requested; $ENTRIES lists values in declaration order.
 */
public enum HotspotSettingsPage$Kind {
    ON,
    OFF,
    SAVE;

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
