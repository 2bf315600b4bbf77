package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Keys are persisted in preferences, so changing one orphans stored choices. A null degrees value
 * means follow the manifest orientation.
 */
public enum ScreenRotation$Choice {
    AUTO("auto", null),
    R0("0", 0),
    R90("90", 90),
    R180("180", 180),
    R270("270", 270);

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
    private final String key;
    private final Integer degrees;

    ScreenRotation$Choice(String key, Integer degrees) {
        this.key = key;
        this.degrees = degrees;
    }

    public final Integer getDegrees() {
        return this.degrees;
    }

    public final String getKey() {
        return this.key;
    }
}
