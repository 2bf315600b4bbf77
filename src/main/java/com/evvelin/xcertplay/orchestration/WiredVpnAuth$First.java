package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum WiredVpnAuth$First {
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
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
