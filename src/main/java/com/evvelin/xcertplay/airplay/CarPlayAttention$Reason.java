package com.evvelin.xcertplay.airplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Declaration order fixes the ordinal and values() order.
 */
public enum CarPlayAttention$Reason {
        CALL,
        ALERT,
        NAVIGATION;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
