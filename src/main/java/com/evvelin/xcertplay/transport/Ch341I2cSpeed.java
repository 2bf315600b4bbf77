package com.evvelin.xcertplay.transport;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The I²C clock speeds of the CH341 adapter, each with the command value that selects it.
 */
public enum Ch341I2cSpeed {
    /** 20 kHz. */
    KHZ_20(96, 20000),
    /** 100 kHz. */
    KHZ_100(97, 100000),
    /** 400 kHz. */
    KHZ_400(98, 400000),
    /** 750 kHz. */
    KHZ_750(99, 750000);

    /**
     * Built once from values(), in declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int command;
    private final int bitsPerSecond;

    /**
     * command is the value that selects this speed on the adapter; bitsPerSecond is the clock
     * rate, e.g. 100000 for KHZ_100.
     */
    Ch341I2cSpeed(int command, int bitsPerSecond) {
        this.command = command;
        this.bitsPerSecond = bitsPerSecond;
    }

    public final int getBitsPerSecond() {
        return bitsPerSecond;
    }

    public final int getCommand() {
        return command;
    }
}
