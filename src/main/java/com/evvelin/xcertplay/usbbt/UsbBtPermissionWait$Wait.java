package com.evvelin.xcertplay.usbbt;

/**
 * Ordinals follow declaration order, so keep the order if ordinals are stored.
 */
public enum UsbBtPermissionWait$Wait {
    /** Already allowed; open it. */
    GRANTED,

    /** A permission prompt is already out and not yet answered; do nothing more. */
    WAIT,

    /** Ask for permission. */
    ASK;
}
