package com.evvelin.xcertplay.transport;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Declaration order fixes ordinal(), so reordering changes it.
 */
public enum Iap2WirelessControlTerminal {
    CHANNEL_CLOSED,
    TIMED_OUT;

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());

    Iap2WirelessControlTerminal() {
    }
}
