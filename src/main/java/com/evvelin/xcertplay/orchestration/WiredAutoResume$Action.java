package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * What to do after a wired session exits.
 */
public enum WiredAutoResume$Action {
    /**
     * Keep the state.
     */
    IGNORE,
    RESTART,
    SHOW_UNSTABLE,

    /**
     * Wait for the person.
     */
    WAIT_FOR_PERSON;

    /**
     * Entry list built once from values(), in the order IGNORE, RESTART, SHOW_UNSTABLE,
     * WAIT_FOR_PERSON.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
