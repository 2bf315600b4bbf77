package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Holder of the USB Bluetooth prompt actions.
 */
public final class UsbBluetoothPromptPolicy {
    private UsbBluetoothPromptPolicy() {}

    /**
     * What to do with what was found.
     */
    public enum Action {
        /**
         * Ask now.
         */
        ASK,

        /**
         * A dialog is already open. Do not open a second one.
         */
        WAIT,

        /**
         * Do not ask.
         */
        REFUSE;

        /**
         * Entry list built once from values(); it keeps the declaration order ASK, WAIT, REFUSE.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
