package com.evvelin.xcertplay.usbbt;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;

public final class HciEvent$UserPasskeyNotification extends ResultKt {
    public final BdAddr addr;
    public final int passkey;

    /**
     * passkey comes first in the parameters, before addr, which is the reverse of the field order.
     */
    public HciEvent$UserPasskeyNotification(int passkey, BdAddr addr) {
        this.addr = addr;
        this.passkey = passkey;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HciEvent$UserPasskeyNotification)) return false;
        HciEvent$UserPasskeyNotification o = (HciEvent$UserPasskeyNotification) other;
        if (!ExceptionsKt.areEqual(this.addr, o.addr)) return false;
        if (this.passkey != o.passkey) return false;
        return true;
    }

    public final int hashCode() {
        // Example: an addr hash of 3 and passkey 5 give 3*31 + 5 = 98.
        return this.passkey + (this.addr.hashCode() * 31);
    }

    public final String toString() {
        return "UserPasskeyNotification(addr=" + this.addr + ", passkey=" + this.passkey + ")";
    }
}
