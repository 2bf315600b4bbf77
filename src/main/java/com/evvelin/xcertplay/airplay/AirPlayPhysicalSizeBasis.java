/*
 * Names the two choices, width or height, for the dimension a physical size is measured along;
 * getEntries exposes the Kotlin entries list.
 */
package com.evvelin.xcertplay.airplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AirPlayPhysicalSizeBasis {
        WIDTH,
        HEIGHT;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<AirPlayPhysicalSizeBasis> getEntries() {
            return $ENTRIES;
        }
    }
