package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Note on a fix result; $ENTRIES keeps declaration order.
 */
public enum HeadUnitFixes$Note {
    NONE,
    SYSTEM_PAGE,
    FAILED;

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
