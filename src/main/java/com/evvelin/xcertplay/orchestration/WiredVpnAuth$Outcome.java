package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * How a grant ended.
 */
public enum WiredVpnAuth$Outcome {
    /**
     * The tunnel came up.
     */
    GRANTED,

    /**
     * The grant did not complete.
     */
    GRANT_FAILED,

    /**
     * The VPN consent was declined.
     */
    DENIED;

    /**
     * Entry list built once from values(), in declaration order.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
