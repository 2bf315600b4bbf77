package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/** How a status row is coloured. */
public enum ConnectionUi$Tone {
    INFO, BUSY, BAD, OK;

    /**
     * Immutable list of all tones in declaration order, built once.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
