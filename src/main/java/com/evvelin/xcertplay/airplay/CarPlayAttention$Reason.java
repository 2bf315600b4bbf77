package com.evvelin.xcertplay.airplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Declaration order fixes the ordinal and values() order.
 */
public enum CarPlayAttention$Reason {
        CALL,
        ALERT,
        NAVIGATION;

        private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
    }
