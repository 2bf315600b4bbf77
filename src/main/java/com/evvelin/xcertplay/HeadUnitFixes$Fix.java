package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Head-unit fix kinds; $ENTRIES lists them in declaration order.
 */
public enum HeadUnitFixes$Fix {
    BLUETOOTH,
    HOTSPOT,
    WRITE_SETTINGS,
    VPN_CONSENT,
    USAGE_ACCESS;

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
