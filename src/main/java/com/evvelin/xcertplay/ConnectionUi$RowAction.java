package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/** What a button on a status row asks the app to do. */
public enum ConnectionUi$RowAction {
    ALL_STEPS,
    CANCEL,
    STOP_RECONNECT,
    RETRY,
    DISCONNECT,
    QS_WIFI_DIRECT,
    QS_WIFI_QR,
    USE_WIRELESS,
    USE_WIRED;

    /**
     * Immutable list of all row actions in declaration order, built once.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
