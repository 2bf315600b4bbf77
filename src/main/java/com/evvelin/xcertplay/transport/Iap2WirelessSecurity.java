/*
 * Wireless security modes, each carrying an int wire value set by its constructor.
 */
package com.evvelin.xcertplay.transport;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Iap2WirelessSecurity {
    NONE(0),
    WEP(1),
    WPA_WPA2(2),
    WPA3_TRANSITION(3),
    WPA3_ONLY(4);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Runs 0 to 4 in declaration order; getWireValue returns this field, not ordinal().
     */
    private final int wireValue;

    Iap2WirelessSecurity(int wireValue) {
        this.wireValue = wireValue;
    }

    public final int getWireValue() {
        return this.wireValue;
    }
}
