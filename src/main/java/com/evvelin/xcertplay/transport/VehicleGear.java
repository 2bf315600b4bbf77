package com.evvelin.xcertplay.transport;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Declaration order fixes ordinal() and the order of $ENTRIES, so reordering the constants changes
 * both.
 */
public enum VehicleGear {
    PARK('P'),
    REVERSE('R'),
    NEUTRAL('N'),
    DRIVE('D');

    private static final EnumEntries $ENTRIES;

    private final char letter;

    static {
        $ENTRIES = new EnumEntriesList(values());
    }

    VehicleGear(char letter) {
        this.letter = letter;
    }

    public final char getLetter() {
        return this.letter;
    }
}
