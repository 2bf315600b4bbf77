package com.evvelin.xcertplay.bluetooth;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Declaration order sets each constant's ordinal and the order of $ENTRIES, so adding constants in
 * the middle renumbers the later ones.
 */
public enum BluetoothPairingRestore$CarRadio {
    NONE,
    USE_SAVED;

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());

    BluetoothPairingRestore$CarRadio() {
    }
}
