/*
 * Offers three band choices, AUTO, GHZ_2_4 and GHZ_5, which getEntries returns in declaration
 * order from a list built once.
 */
package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ManualHotspotBand {
    AUTO,
    GHZ_2_4,
    GHZ_5;

    private static final EnumEntries<ManualHotspotBand> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
