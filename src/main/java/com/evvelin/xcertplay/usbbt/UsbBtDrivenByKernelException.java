package com.evvelin.xcertplay.usbbt;

import java.io.IOException;

/**
 * The head unit's own Bluetooth driver holds the USB Bluetooth adapter and the
 * forced claim was refused.
 */
public final class UsbBtDrivenByKernelException extends IOException {
    public final UsbBtClaimPolicy.Evidence evidence;

    public UsbBtDrivenByKernelException(final UsbBtClaimPolicy.Evidence evidence) {
        // The message calls evidence.describe(), so evidence must be non-null, and it points the
        // user to a USB cable.
        super("USB Bluetooth adapter is held by the head unit's system Bluetooth driver [" + evidence.describe()
                + "]; " + "the forced claim was refused"
                + ", and Android's own Bluetooth is not usable on this head unit, so wireless CarPlay cannot start; connect the iPhone by USB cable");
        this.evidence = evidence;
    }
}
