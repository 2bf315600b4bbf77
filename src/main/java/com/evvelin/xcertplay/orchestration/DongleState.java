/*
 * Declares three constants, ABSENT, NOT_ALLOWED and READY, in that order, with an entries list
 * built once from values().
 */
package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Where the dongle currently stands. */
public enum DongleState {
    ABSENT,
    NOT_ALLOWED,
    READY;

    private static final EnumEntries<DongleState> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
