/*
 * Lists four Bluetooth link states, declared in the order none, paging, unencrypted, encrypted.
 */
package com.evvelin.xcertplay.usbbt;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum BtLinkState {
    NONE, PAGING, UNENCRYPTED, ENCRYPTED;

    private static final EnumEntries<BtLinkState> $ENTRIES = new EnumEntriesList(values());
}
