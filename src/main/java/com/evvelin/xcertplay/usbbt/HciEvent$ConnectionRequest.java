package com.evvelin.xcertplay.usbbt;

import com.evvelin.xcertplay.SettingsKitBuilderHelper;

import kotlin.ResultKt;

public final class HciEvent$ConnectionRequest extends ResultKt {
    public final BdAddr addr;
    public final int classOfDevice;
    public final int linkType;

    public HciEvent$ConnectionRequest(BdAddr addr, int classOfDevice, int linkType) {
        this.addr = addr;
        this.classOfDevice = classOfDevice;
        this.linkType = linkType;
    }

    /**
     * addr must be non-null here. classOfDevice and linkType are compared as plain ints.
     */
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof HciEvent$ConnectionRequest) {
                HciEvent$ConnectionRequest o = (HciEvent$ConnectionRequest) other;
                if (!this.addr.equals(o.addr)) return false;
                if (this.classOfDevice != o.classOfDevice) return false;
                if (this.linkType != o.linkType) return false;
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Example: an addr hash of 5, classOfDevice 2 and linkType 1 give (5*31 + 2)*31 + 1 =
        // 4868.
        return (this.addr.hashCode() * 31 + this.classOfDevice) * 31 + this.linkType;
    }

    public final String toString() {
        return SettingsKitBuilderHelper.m(
            new StringBuilder("ConnectionRequest(addr=").append(this.addr)
                .append(", classOfDevice=").append(this.classOfDevice)
                .append(", linkType="),
            this.linkType,
            ")"
        );
    }
}
