/*
 * Names the two states a pairing attempt can wait on, TRUST and UNLOCK, and builds Kotlin's
 * entries list from values() in declaration order.
 */
package com.evvelin.xcertplay.transport;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LockdownPairingWait {
    TRUST,
    UNLOCK;

    private static final EnumEntries $ENTRIES;

    static {
        EnumEntries entries;
        entries = EnumEntriesKt.enumEntries(values());
        $ENTRIES = entries;
    }
    LockdownPairingWait() {
    }
}
