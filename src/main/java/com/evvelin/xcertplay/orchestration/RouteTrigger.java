package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Who asks for a route scan.
 */
public enum RouteTrigger {
    BOOT,
    APP_OPEN,
    TAP,

    /**
     * The USB link came back on its own.
     */
    RECONNECT;

    /**
     * Entry list built once from values(), in declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
