package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/** What a card asks the app to do when it is pressed. */
public enum ConnectionUi$CardAction {
    CONNECT,
    OPEN_CARPLAY,
    HOW,
    ALLOW,
    PAIR,
    NONE;

    /**
     * Immutable list of all constants in declaration order, built once.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
