package com.evvelin.xcertplay.usbbt;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;

public final class HciEvent$UserConfirmationRequest extends ResultKt {
    public final BdAddr addr;
    public final int numericValue;

    /**
     * numericValue comes first in the parameters, before addr, which is the reverse of the field
     * order.
     */
    public HciEvent$UserConfirmationRequest(int numericValue, BdAddr addr) {
        this.addr = addr;
        this.numericValue = numericValue;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HciEvent$UserConfirmationRequest)) return false;
        HciEvent$UserConfirmationRequest o = (HciEvent$UserConfirmationRequest) other;
        if (!ExceptionsKt.areEqual(this.addr, o.addr)) return false;
        if (this.numericValue != o.numericValue) return false;
        return true;
    }

    public final int hashCode() {
        // Example: an addr hash of 2 and numericValue 7 give 2*31 + 7 = 69.
        return this.numericValue + (this.addr.hashCode() * 31);
    }

    public final String toString() {
        return "UserConfirmationRequest(addr=" + this.addr + ", numericValue=" + this.numericValue + ")";
    }
}
