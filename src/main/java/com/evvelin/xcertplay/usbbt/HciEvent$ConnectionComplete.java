package com.evvelin.xcertplay.usbbt;

import com.evvelin.xcertplay.StringBuilderHelper;

import kotlin.ResultKt;

public final class HciEvent$ConnectionComplete extends ResultKt {
    public final int status;
    public final int handle;
    public final BdAddr addr;
    public final int linkType;
    public final boolean encrypted;

    public HciEvent$ConnectionComplete(int status, int handle, BdAddr addr, int linkType, boolean encrypted) {
        this.status = status;
        this.handle = handle;
        this.addr = addr;
        this.linkType = linkType;
        this.encrypted = encrypted;
    }

    /**
     * addr is compared through its own equals, so this instance's addr must be non-null; every
     * other field is a plain value compare.
     */
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof HciEvent$ConnectionComplete) {
                HciEvent$ConnectionComplete o = (HciEvent$ConnectionComplete) other;
                if (this.status != o.status) return false;
                if (this.handle != o.handle) return false;
                if (!this.addr.equals(o.addr)) return false;
                if (this.linkType != o.linkType) return false;
                if (this.encrypted != o.encrypted) return false;
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Every field feeds the hash. Example: status 0 and handle 1 give (0*31 + 1)*31 = 31
        // before addr is added.
        int result = (this.status * 31 + this.handle) * 31;
        result = (result + this.addr.hashCode()) * 31 + this.linkType;
        // The boolean hashes as 1231 or 1237, the same values Boolean.hashCode uses.
        return result * 31 + (this.encrypted ? 1231 : 1237);
    }

    public final String toString() {
        return StringBuilderHelper.m("ConnectionComplete(status=", this.status, this.handle, ", handle=", ", addr=")
                + this.addr + ", linkType=" + this.linkType + ", encrypted=" + this.encrypted + ")";
    }
}
