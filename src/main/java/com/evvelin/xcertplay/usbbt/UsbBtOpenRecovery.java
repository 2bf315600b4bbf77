package com.evvelin.xcertplay.usbbt;

/**
 * What to offer when the dongle could not be opened.
 */
public final class UsbBtOpenRecovery {

    /** What to do in response. */
    public enum Action {
        /** Release the claims and open the device again. */
        RESTART,

        /** Same, and ask the user to replug the dongle. */
        REPLUG;
    }
}
