/*
 * Offers four security choices, OPEN, WPA2, WPA3_TRANSITION and WPA3, which getEntries returns in
 * declaration order from a list built once.
 */
package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ManualHotspotSecurity {
    OPEN,
    WPA2,
    WPA3_TRANSITION,
    WPA3;

    private static final EnumEntries<ManualHotspotSecurity> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
