package com.evvelin.xcertplay.usbbt;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;

public final class HciEvent$LinkKeyRequest extends ResultKt {
    public final BdAddr addr;

    public HciEvent$LinkKeyRequest(BdAddr addr) {
        this.addr = addr;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HciEvent$LinkKeyRequest)) return false;
        HciEvent$LinkKeyRequest o = (HciEvent$LinkKeyRequest) other;
        if (!ExceptionsKt.areEqual(this.addr, o.addr)) return false;
        return true;
    }

    public final int hashCode() {
        // The hash covers only addr, matching what equals compares. A null addr throws here.
        return this.addr.hashCode();
    }

    public final String toString() {
        return "LinkKeyRequest(addr=" + this.addr + ")";
    }
}
