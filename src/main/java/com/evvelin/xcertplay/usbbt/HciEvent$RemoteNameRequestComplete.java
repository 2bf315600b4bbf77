package com.evvelin.xcertplay.usbbt;

import com.evvelin.xcertplay.SettingsKitBuilderHelper;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;

public final class HciEvent$RemoteNameRequestComplete extends ResultKt {
    public final int status;
    public final BdAddr addr;
    public final String name;

    /**
     * name and addr must be non-null, or hashCode throws.
     */
    public HciEvent$RemoteNameRequestComplete(int status, BdAddr addr, String name) {
        this.status = status;
        this.addr = addr;
        this.name = name;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HciEvent$RemoteNameRequestComplete)) return false;
        HciEvent$RemoteNameRequestComplete o = (HciEvent$RemoteNameRequestComplete) other;
        if (this.status != o.status) return false;
        if (!ExceptionsKt.areEqual(this.addr, o.addr)) return false;
        if (!ExceptionsKt.areEqual(this.name, o.name)) return false;
        return true;
    }

    public final int hashCode() {
        // Example: status 1, an addr hash of 2 and name "a" (hash 97) give (2 + 31)*31 + 97 =
        // 1120.
        return this.name.hashCode() + ((this.addr.hashCode() + (this.status * 31)) * 31);
    }

    public final String toString() {
        return SettingsKitBuilderHelper.m(
            new StringBuilder("RemoteNameRequestComplete(status=").append(this.status)
                .append(", addr=").append(this.addr)
                .append(", name="),
            this.name,
            ")"
        );
    }
}
