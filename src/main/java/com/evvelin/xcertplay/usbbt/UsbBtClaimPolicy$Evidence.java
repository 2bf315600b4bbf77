package com.evvelin.xcertplay.usbbt;

/** What was observed when the forced claim was tried. */
public final class UsbBtClaimPolicy$Evidence {
    public final int interfaceNumber;
    public final String deviceName;

    public UsbBtClaimPolicy$Evidence(final int interfaceNumber, final String deviceName) {
        this.interfaceNumber = interfaceNumber;
        this.deviceName = deviceName;
    }

    public final String describe() {
        // The text always reports the forced claim as refused, and the exception message embeds
        // it.
        return "interface #" + interfaceNumber + ", claimInterface(force=true)=false, device " + deviceName;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // Objects are equal when interface number and device name match, and deviceName must be
        // non-null here and in hashCode.
        if (other instanceof UsbBtClaimPolicy$Evidence) {
            UsbBtClaimPolicy$Evidence evidence = (UsbBtClaimPolicy$Evidence) other;
            if (interfaceNumber == evidence.interfaceNumber && deviceName.equals(evidence.deviceName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // 1231 is the hash of the always-true "forced" flag.
        return (deviceName.hashCode() + interfaceNumber * 31) * 31 + 1231;
    }

    @Override
    public final String toString() {
        return "Evidence(interfaceNumber=" + interfaceNumber + ", deviceName=" + deviceName + ", forced=true)";
    }
}
