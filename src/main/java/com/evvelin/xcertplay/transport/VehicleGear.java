/*
 * Four drive gears, each paired with the single letter returned by getLetter, such as 'R' for
 * REVERSE.
 */
package com.evvelin.xcertplay.transport;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum VehicleGear {
    PARK('P'),
    REVERSE('R'),
    NEUTRAL('N'),
    DRIVE('D');

    private static final EnumEntries $ENTRIES;

    private final char letter;

    static {
        // Built once from values() when the class loads.
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    VehicleGear(char letter) {
        this.letter = letter;
    }

    public final char getLetter() {
        return this.letter;
    }
}
