package com.evvelin.xcertplay.usbbt;

/** What the dongle is, to the app. */
public enum UsbBtDongleState {
    /** Attached, and we may talk to it. */
    OK,

    /** Not attached at all. */
    MISSING,

    /** Attached, but the user has not granted this app access. */
    NOT_AUTHORISED;
}
