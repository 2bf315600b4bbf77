/*
 * Names the six groups that wheel keys fall into and hands them out in declared order through
 * getEntries.
 */
package com.evvelin.xcertplay.airplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WheelKeyGroup {
    MEDIA,
    PHONE,
    SIRI,
    SHORTCUT,
    KNOB,
    VOLUME;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
