package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Where the iPhone's authentication coprocessor is reached.
 */
public enum MfiTarget {
    LOCAL,
    USB_CH341,
    I2C,
    REMOTE;

    private static final EnumEntries<MfiTarget> $ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * The same shared list on every call, LOCAL first.
     */
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
