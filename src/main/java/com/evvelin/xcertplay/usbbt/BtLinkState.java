/*
 * Lists four Bluetooth link states, declared in the order none, paging, unencrypted, encrypted.
 */
package com.evvelin.xcertplay.usbbt;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BtLinkState {
    NONE, PAGING, UNENCRYPTED, ENCRYPTED;

    private static final EnumEntries<BtLinkState> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
