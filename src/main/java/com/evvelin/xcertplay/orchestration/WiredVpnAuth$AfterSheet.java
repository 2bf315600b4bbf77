package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum WiredVpnAuth$AfterSheet {
    READY,
    OWN_DIALOG,
    DENIED;

    /**
     * Entry list built once from values(), in declaration order.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
