package com.evvelin.xcertplay.network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * The action listener writes only OK and FAILED.
 */
public enum P2pLegacyChannel$Outcome {
    OK,
    FAILED,
    NO_REPLY,
    UNAVAILABLE;

    private static final EnumEntries<P2pLegacyChannel$Outcome> entries = new EnumEntriesList(values());
}
