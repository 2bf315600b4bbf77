package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Which transport this phone is about to run the car over.
 */
public enum UsbStartDecision$Start {
    WIRED,
    USB_DONGLE,
    CAR_BLUETOOTH;

    /**
     * Entry list built once from values(), in declaration order.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
