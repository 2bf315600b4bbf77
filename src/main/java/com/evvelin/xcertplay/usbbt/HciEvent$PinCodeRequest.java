package com.evvelin.xcertplay.usbbt;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;

public final class HciEvent$PinCodeRequest extends ResultKt {
    public final BdAddr addr;

    public HciEvent$PinCodeRequest(BdAddr addr) {
        this.addr = addr;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HciEvent$PinCodeRequest)) return false;
        HciEvent$PinCodeRequest o = (HciEvent$PinCodeRequest) other;
        if (!ExceptionsKt.areEqual(this.addr, o.addr)) return false;
        return true;
    }

    public final int hashCode() {
        // The hash uses addr alone, the only field equals compares. A null addr throws
        // NullPointerException.
        return this.addr.hashCode();
    }

    public final String toString() {
        return "PinCodeRequest(addr=" + this.addr + ")";
    }
}
