package com.evvelin.xcertplay.usbbt;

import com.evvelin.xcertplay.StringFormatHelper;

import kotlin.ResultKt;

/**
 * Holds the result of an authentication for one handle; two instances are equal exactly when both
 * status and handle match.
 */
public final class HciEvent$AuthenticationComplete extends ResultKt {
    public final int status;
    public final int handle;

    public HciEvent$AuthenticationComplete(int status, int handle) {
        this.status = status;
        this.handle = handle;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HciEvent$AuthenticationComplete)) return false;
        HciEvent$AuthenticationComplete o = (HciEvent$AuthenticationComplete) other;
        if (this.status != o.status) return false;
        if (this.handle != o.handle) return false;
        return true;
    }

    /**
     * Integer.hashCode returns the int itself, so status 0 and handle 1 hash to 0*31 + 1 = 1.
     */
    public final int hashCode() {
        int result = Integer.hashCode(this.status);
        result = result * 31 + Integer.hashCode(this.handle);
        return result;
    }

    public final String toString() {
        return StringFormatHelper.m("AuthenticationComplete(status=", this.status, this.handle, ", handle=", ")");
    }
}
