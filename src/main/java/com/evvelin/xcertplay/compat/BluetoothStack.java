/*
 * Declares four constants, with $ENTRIES holding a Kotlin EnumEntries list built from values().
 */
package com.evvelin.xcertplay.compat;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BluetoothStack {
    ENABLED,
    OFF,
    ABSENT,
    VENDOR_NO_AOSP;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

}
