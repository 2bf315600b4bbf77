package com.evvelin.xcertplay.usbbt;

/** What to do in response. */
public enum UsbBtOpenRecovery$Action {
    /** Release the claims and open the device again. */
    RESTART,

    /** Same, and ask the user to replug the dongle. */
    REPLUG;
}
