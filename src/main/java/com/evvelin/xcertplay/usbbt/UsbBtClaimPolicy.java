package com.evvelin.xcertplay.usbbt;

/**
 * Claiming the dongle's HCI interface: the result of a claim, the evidence kept when the kernel's
 * own driver holds it, and the Bluetooth route that follows.
 */
public final class UsbBtClaimPolicy {

    /** Result of claiming the HCI interface. */
    public abstract static sealed class Claim permits Claim.Claimed, Claim.DrivenByKernel {
        /** The adapter was claimed. */
        public static final class Claimed extends Claim {
        }

        /** The head unit's system Bluetooth driver holds the adapter. */
        public static final class DrivenByKernel extends Claim {
            /**
             * This is what the refused forced claim observed, kept for reporting.
             */
            public final Evidence evidence;

            public DrivenByKernel(final Evidence evidence) {
                super();
                this.evidence = evidence;
            }
        }
    }

    /** What was observed when the forced claim was tried. */
    public static final class Evidence {
        public final int interfaceNumber;
        public final String deviceName;

        public Evidence(final int interfaceNumber, final String deviceName) {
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
            if (other instanceof Evidence) {
                Evidence evidence = (Evidence) other;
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

    /** Which Bluetooth the app uses. */
    public enum Route {
        USB_DONGLE,
        SYSTEM_BLUETOOTH,
        /**
         * Neither the USB dongle nor system Bluetooth is used.
         */
        NO_BLUETOOTH;
    }
}
