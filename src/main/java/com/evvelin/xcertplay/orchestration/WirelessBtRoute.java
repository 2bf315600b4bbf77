package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The Bluetooth actor that carries the wireless CarPlay handoff.
 */
public enum WirelessBtRoute {
    /** The car's own Bluetooth. */
    CAR_BLUETOOTH,
    /** A USB Bluetooth dongle. */
    USB_DONGLE;

    /**
     * WirelessRouteMemory persists these names, so renaming a constant makes a stored route read
     * back as null.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
