/*
 * Four stage constants for a wired control result; ordinals follow declaration order, so
 * reordering changes ordinal().
 */
package com.evvelin.xcertplay.transport;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Iap2WiredControlStage {
    IDENTIFIED,
    AUTHENTICATED,
    SUBSCRIBED,
    CARPLAY_START_SENT;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    Iap2WiredControlStage() {
    }
}
