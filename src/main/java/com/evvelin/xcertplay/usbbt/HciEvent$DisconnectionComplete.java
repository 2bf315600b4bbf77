package com.evvelin.xcertplay.usbbt;

import com.evvelin.xcertplay.SettingsKitBuilderHelper;
import com.evvelin.xcertplay.StringBuilderHelper;

import kotlin.ResultKt;

public final class HciEvent$DisconnectionComplete extends ResultKt {
    public final int status;
    public final int handle;
    public final int reason;

    public HciEvent$DisconnectionComplete(int status, int handle, int reason) {
        this.status = status;
        this.handle = handle;
        this.reason = reason;
    }

    /**
     * Two instances are equal only when status, handle and reason all match.
     */
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof HciEvent$DisconnectionComplete) {
                HciEvent$DisconnectionComplete o = (HciEvent$DisconnectionComplete) other;
                if (this.status != o.status) return false;
                if (this.handle != o.handle) return false;
                if (this.reason != o.reason) return false;
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Example: status 0, handle 2 and reason 3 give (0*31 + 2)*31 + 3 = 65.
        return (this.status * 31 + this.handle) * 31 + this.reason;
    }

    public final String toString() {
        return SettingsKitBuilderHelper.m(
            StringBuilderHelper.m("DisconnectionComplete(status=", this.status, this.handle, ", handle=", ", reason="),
            this.reason,
            ")"
        );
    }
}
