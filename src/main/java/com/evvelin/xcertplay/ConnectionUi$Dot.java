package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/** The state dot shown beside a connection path: on, calling, or off. */
public enum ConnectionUi$Dot {
    ON, CALLING, OFF;

    /**
     * Immutable list of all constants in declaration order, built once.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
