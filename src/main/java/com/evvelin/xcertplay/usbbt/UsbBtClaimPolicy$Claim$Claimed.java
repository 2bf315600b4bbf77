package com.evvelin.xcertplay.usbbt;

import kotlin.ResultKt;

/** The adapter was claimed. */
public final class UsbBtClaimPolicy$Claim$Claimed extends ResultKt {
}
