package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * How the cluster panel is finished: DEFAULT takes the theme's own colours; LIGHT and
 * DARK force a light or dark background.
 */
public enum DiLink51ClusterLayout$Contrast {
    DEFAULT("Theme default"),
    LIGHT("Light background \u00b7 dark instruments"),
    DARK("Dark background \u00b7 light instruments");

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
    private final String label;

    /**
     * Returns the shared immutable list of all contrasts in declaration order.
     */
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    DiLink51ClusterLayout$Contrast(String label) {
        this.label = label;
    }
}
