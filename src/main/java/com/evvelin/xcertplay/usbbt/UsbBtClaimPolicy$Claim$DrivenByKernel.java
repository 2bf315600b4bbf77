package com.evvelin.xcertplay.usbbt;

import kotlin.ResultKt;

/** The head unit's system Bluetooth driver holds the adapter. */
public final class UsbBtClaimPolicy$Claim$DrivenByKernel extends ResultKt {
    /**
     * This is what the refused forced claim observed, kept for reporting.
     */
    public final UsbBtClaimPolicy$Evidence evidence;

    public UsbBtClaimPolicy$Claim$DrivenByKernel(final UsbBtClaimPolicy$Evidence evidence) {
        super();
        this.evidence = evidence;
    }
}
