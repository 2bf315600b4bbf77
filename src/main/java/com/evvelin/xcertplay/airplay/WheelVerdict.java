/*
 * The outcomes a wheel key can be classed under, each tied to a short storage key string for
 * saving; getEntries returns them in declared order.
 */
package com.evvelin.xcertplay.airplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WheelVerdict {
    LEARN("learn"),
    SYSTEM("system"),
    CAR_HANDLED("car"),
    HARDWARE("hw"),
    RESERVED("reserved"),
    NONE("none");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final WheelVerdict.Companion Companion = new WheelVerdict.Companion();
    /**
     * Fixed for each constant where it is declared, and never changed afterwards.
     */
    private final String storageKey;

    WheelVerdict(String storageKey) {
        this.storageKey = storageKey;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getStorageKey() {
        return this.storageKey;
    }

    /*
     * Empty companion holder for WheelVerdict that declares no members.
     */
    public static final class Companion {
    }
}
