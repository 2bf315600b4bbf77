package com.evvelin.xcertplay.usbbt;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;

public final class HciEvent$SimplePairingComplete extends ResultKt {
    public final int status;
    public final BdAddr addr;

    public HciEvent$SimplePairingComplete(int status, BdAddr addr) {
        this.status = status;
        this.addr = addr;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HciEvent$SimplePairingComplete)) return false;
        HciEvent$SimplePairingComplete o = (HciEvent$SimplePairingComplete) other;
        if (this.status != o.status) return false;
        if (!ExceptionsKt.areEqual(this.addr, o.addr)) return false;
        return true;
    }

    public final int hashCode() {
        // Example: status 1 and an addr hash of 4 give 4 + 1*31 = 35. addr must be non-null.
        return this.addr.hashCode() + (this.status * 31);
    }

    public final String toString() {
        return "SimplePairingComplete(status=" + this.status + ", addr=" + this.addr + ")";
    }
}
