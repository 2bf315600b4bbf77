package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * What woke the supervisor up.
 */
public enum SetupResume {
    IPHONE_PLUGGED_IN,
    IPHONE_REPLUGGED,
    PERSON_ANSWERS_PROMPT,
    RETURN_TO_APP,
    AUTOMATIC_RETRY,
    PERSON_TAPS_TRY_AGAIN,

    /**
     * The hotspot was switched off.
     */
    HOTSPOT_SWITCHED_OFF;

    /**
     * Entry list built once from values() when the enum loads, keeping declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
