/*
 * Two enum constants, WIRED and WIRELESS, with Kotlin enum entries and no behaviour.
 */
package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CarPlayTransport {

    WIRED,

    WIRELESS;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
