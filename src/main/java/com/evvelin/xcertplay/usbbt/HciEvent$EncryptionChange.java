package com.evvelin.xcertplay.usbbt;

import com.evvelin.xcertplay.StringBuilderHelper;

import kotlin.ResultKt;

public final class HciEvent$EncryptionChange extends ResultKt {
    public final int status;
    public final int handle;
    public final boolean enabled;

    public HciEvent$EncryptionChange(int status, int handle, boolean enabled) {
        this.status = status;
        this.handle = handle;
        this.enabled = enabled;
    }

    /**
     * Two instances are equal only when status, handle and enabled all match.
     */
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof HciEvent$EncryptionChange) {
                HciEvent$EncryptionChange o = (HciEvent$EncryptionChange) other;
                if (this.status != o.status) return false;
                if (this.handle != o.handle) return false;
                if (this.enabled != o.enabled) return false;
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int result = (this.status * 31 + this.handle) * 31;
        // Example: status 0, handle 2 and enabled true give (0*31 + 2)*31 + 1231 = 1293.
        return result + (this.enabled ? 1231 : 1237);
    }

    public final String toString() {
        return StringBuilderHelper.m("EncryptionChange(status=", this.status, this.handle, ", handle=", ", enabled=")
                + this.enabled + ")";
    }
}
