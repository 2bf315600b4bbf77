package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/** The kind of quick switch. */
public enum QuickSwitch$Kind {
    SWITCH_WIFI_DIRECT,
    SHOW_WIFI_QR;

    /**
     * Built once at class load, in declaration order.
     */
    private static final EnumEntries<QuickSwitch$Kind> $ENTRIES = new EnumEntriesList(values());
}
