package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum UsbPresenceTracker$Change {
    NONE,
    PLUGGED_IN,
    REPLUGGED,
    REENUMERATED,
    REENUMERATED_AS_ASKED;

    /**
     * Entry list built once from values(), in declaration order.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
