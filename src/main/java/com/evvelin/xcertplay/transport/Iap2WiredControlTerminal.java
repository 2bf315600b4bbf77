/*
 * Two end states for a wired control result, compared by identity in its equals.
 */
package com.evvelin.xcertplay.transport;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Iap2WiredControlTerminal {
    CHANNEL_CLOSED,
    TIMED_OUT;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    Iap2WiredControlTerminal() {
    }
}
