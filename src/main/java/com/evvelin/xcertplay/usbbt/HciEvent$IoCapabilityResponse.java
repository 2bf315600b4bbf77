package com.evvelin.xcertplay.usbbt;

import kotlin.ResultKt;

public final class HciEvent$IoCapabilityResponse extends ResultKt {
    public final BdAddr addr;
    public final int ioCapability;
    public final boolean oobPresent;
    public final int authRequirements;

    public HciEvent$IoCapabilityResponse(BdAddr addr, int ioCapability, boolean oobPresent, int authRequirements) {
        this.addr = addr;
        this.ioCapability = ioCapability;
        this.oobPresent = oobPresent;
        this.authRequirements = authRequirements;
    }

    /**
     * addr must be non-null here. All four fields must match for two responses to be equal.
     */
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof HciEvent$IoCapabilityResponse) {
                HciEvent$IoCapabilityResponse o = (HciEvent$IoCapabilityResponse) other;
                if (!this.addr.equals(o.addr)) return false;
                if (this.ioCapability != o.ioCapability) return false;
                if (this.oobPresent != o.oobPresent) return false;
                if (this.authRequirements != o.authRequirements) return false;
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int result = (this.addr.hashCode() * 31 + this.ioCapability) * 31;
        // Example: an addr hash of 1, ioCapability 0, oobPresent false and authRequirements 0 give
        // ((31 + 0)*31 + 1237)*31 + 0 = 68138.
        return (result + (this.oobPresent ? 1231 : 1237)) * 31 + this.authRequirements;
    }

    public final String toString() {
        return "IoCapabilityResponse(addr=" + this.addr + ", ioCapability=" + this.ioCapability +
                ", oobPresent=" + this.oobPresent + ", authRequirements=" + this.authRequirements + ")";
    }
}
