/*
 * Seven stage constants for a wireless control result; ordinal() follows this order, so inserting
 * or reordering changes ordinals.
 */
package com.evvelin.xcertplay.transport;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Iap2WirelessControlStage {
    IDENTIFIED,
    AUTHENTICATED,
    SUBSCRIBED,
    WIFI_CONFIG_SENT,
    CARPLAY_START_SENT,
    TRANSPORT_NOTIFIED,
    POST_TRANSPORT_WIFI_CONFIG_SENT;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    Iap2WirelessControlStage() {
    }
}
