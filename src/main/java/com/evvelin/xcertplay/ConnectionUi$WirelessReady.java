package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/** Whether a wireless connection can be used, or why not. */
public enum ConnectionUi$WirelessReady {
    OK,
    NO_RECEIVER,
    RECEIVER_NOT_ALLOWED,
    NOT_PAIRED;

    /**
     * Immutable list of all readiness states in declaration order, built once.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
