package com.evvelin.xcertplay.usbbt;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;

public final class HciEvent$IoCapabilityRequest extends ResultKt {
    public final BdAddr addr;

    public HciEvent$IoCapabilityRequest(BdAddr addr) {
        this.addr = addr;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HciEvent$IoCapabilityRequest)) return false;
        HciEvent$IoCapabilityRequest o = (HciEvent$IoCapabilityRequest) other;
        if (!ExceptionsKt.areEqual(this.addr, o.addr)) return false;
        return true;
    }

    public final int hashCode() {
        // The hash uses only addr, the single field that equals checks. A null addr throws
        // NullPointerException here.
        return this.addr.hashCode();
    }

    public final String toString() {
        return "IoCapabilityRequest(addr=" + this.addr + ")";
    }
}
