package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Holder of the wired auto-resume actions.
 */
public final class WiredAutoResume {
    private WiredAutoResume() {}

    /**
     * What to do after a wired session exits.
     */
    public enum Action {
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
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
