package com.evvelin.xcertplay.transport;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum LockdownPairingWait {
    TRUST,
    UNLOCK;

    /**
     * Built once from values() when the class initializes, in declaration order: TRUST, then
     * UNLOCK.
     */
    private static final EnumEntries $ENTRIES;

    static {
        EnumEntries entries;
        entries = new EnumEntriesList(values());
        $ENTRIES = entries;
    }
    LockdownPairingWait() {
    }
}
