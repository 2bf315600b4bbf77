/*
 * Lists the three address-family choices for the wireless link.
 */
package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Which address families the wireless link uses.
 */
public enum WirelessIpStrategy {
    IPV6_LINK_LOCAL,
    IPV4_PREFERRED_DUAL,
    IPV4_ONLY;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Returns the list built once at class load, in declaration order.
     */
    public static EnumEntries<WirelessIpStrategy> getEntries() {
        return WirelessIpStrategy.$ENTRIES;
    }
}
