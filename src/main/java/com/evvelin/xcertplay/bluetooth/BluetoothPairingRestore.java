package com.evvelin.xcertplay.bluetooth;


import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * How a saved pairing is brought back: on the car's own radio and on the USB dongle.
 */
public final class BluetoothPairingRestore {

    /**
     * Declaration order sets each constant's ordinal and the order of $ENTRIES, so adding constants in
     * the middle renumbers the later ones.
     */
    public enum CarRadio {
        NONE,
        USE_SAVED;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        CarRadio() {
        }
    }

    /**
     * Declaration order sets each constant's ordinal and the order of $ENTRIES, so adding constants in
     * the middle renumbers the later ones.
     */
    public enum UsbRadio {
        NONE,
        START_AND_PAGE;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        UsbRadio() {
        }
    }
}
