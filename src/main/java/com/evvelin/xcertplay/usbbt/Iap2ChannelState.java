/*
 * Enumerates the states an iAP2 channel can be in: none, opening and open.
 */
package com.evvelin.xcertplay.usbbt;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Iap2ChannelState {
    NONE,
    OPENING,
    OPEN;

    /**
     * Kotlin entries list, built once from values().
     */
    private static final EnumEntries<Iap2ChannelState> ENTRIES = EnumEntriesKt.enumEntries(values());
}
