/*
 * Lists the four ways the wireless link can reach its Wi-Fi network.
 */
package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * How the wireless link reaches its Wi-Fi network.
 */
public enum WirelessHotspotMode {
    WIFI_P2P,
    LOCAL_ONLY_HOTSPOT,
    MANUAL,
    EXTERNAL_WIFI;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Returns the list built once at class load, in declaration order.
     */
    public static EnumEntries<WirelessHotspotMode> getEntries() {
        return WirelessHotspotMode.$ENTRIES;
    }
}
