package com.evvelin.xcertplay.usbbt;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;

public final class HciEvent$UserPasskeyRequest extends ResultKt {
    public final BdAddr addr;

    public HciEvent$UserPasskeyRequest(BdAddr addr) {
        this.addr = addr;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HciEvent$UserPasskeyRequest)) return false;
        HciEvent$UserPasskeyRequest o = (HciEvent$UserPasskeyRequest) other;
        if (!ExceptionsKt.areEqual(this.addr, o.addr)) return false;
        return true;
    }

    public final int hashCode() {
        // The hash covers only addr, the field equals checks. A null addr throws
        // NullPointerException.
        return this.addr.hashCode();
    }

    public final String toString() {
        return "UserPasskeyRequest(addr=" + this.addr + ")";
    }
}
