package com.evvelin.xcertplay.usbbt;

import com.evvelin.xcertplay.StringBuilderHelper;

import kotlin.ResultKt;

public final class HciEvent$HardwareError extends ResultKt {
    public final int code;

    public HciEvent$HardwareError(int code) {
        this.code = code;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HciEvent$HardwareError)) return false;
        HciEvent$HardwareError o = (HciEvent$HardwareError) other;
        if (this.code != o.code) return false;
        return true;
    }

    public final int hashCode() {
        // Integer.hashCode returns the code itself, so code 3 hashes to 3. Equal codes make equal
        // events.
        return Integer.hashCode(this.code);
    }

    public final String toString() {
        return StringBuilderHelper.m("HardwareError(code=", this.code, ")");
    }
}
