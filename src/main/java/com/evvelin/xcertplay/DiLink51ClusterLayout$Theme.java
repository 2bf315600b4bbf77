package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/** The DiLink 5.1 cluster theme: scenario or simple with a side map, or a full map. */
public enum DiLink51ClusterLayout$Theme {
    /**
     * Only MAP uses the full map; SCENARIO and SIMPLE keep a side map.
     */
    SCENARIO("Scenario \u00b7 side map"),
    MAP("Map \u00b7 full map"),
    SIMPLE("Simple \u00b7 side map");

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
    private final String label;

    /**
     * Returns the shared immutable list of all themes in declaration order.
     */
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    DiLink51ClusterLayout$Theme(String label) {
        this.label = label;
    }
}
