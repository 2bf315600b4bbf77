package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Holder of the wired VPN consent types.
 */
public final class WiredVpnAuth {
    private WiredVpnAuth() {}

    public enum AfterSheet {
        READY,
        OWN_DIALOG,
        DENIED;

        /**
         * Entry list built once from values(), in declaration order.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public enum First {
        /**
         * The authorization already exists.
         */
        READY,

        /**
         * First grant, with a prior consent we remember.
         */
        GRANT_REMEMBERED,

        /**
         * First grant, through the system sheet.
         */
        SYSTEM_SHEET,

        /**
         * First grant, through our own dialog.
         */
        OWN_DIALOG,

        /**
         * There is no way to ask for consent.
         */
        NO_CONSENT_PATH;

        /**
         * Entry list built once from values(), in order from READY through NO_CONSENT_PATH.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    /**
     * How a grant ended.
     */
    public enum Outcome {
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
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
