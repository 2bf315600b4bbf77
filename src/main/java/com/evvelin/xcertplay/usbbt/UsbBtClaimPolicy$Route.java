package com.evvelin.xcertplay.usbbt;

/** Which Bluetooth the app uses. */
public enum UsbBtClaimPolicy$Route {
    USB_DONGLE,
    SYSTEM_BLUETOOTH,
    /**
     * Neither the USB dongle nor system Bluetooth is used.
     */
    NO_BLUETOOTH;
}
