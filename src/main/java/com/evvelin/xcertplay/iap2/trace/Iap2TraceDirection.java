/*
 * Enumerates the two trace directions, TX and RX, each carrying a display label equal to its
 * constant's name.
 */
package com.evvelin.xcertplay.iap2.trace;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Iap2TraceDirection {
    TX("TX"),
    RX("RX");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String label;

    Iap2TraceDirection(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }
}
