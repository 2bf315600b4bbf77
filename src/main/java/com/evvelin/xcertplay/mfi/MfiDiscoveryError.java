/*
 * Reasons that discovering a chip at an address can fail. The subclasses carry either a bad value
 * seen, an expected and actual length pair, or an I2C transport exception. Each subclass is an
 * immutable value with field-by-field equality. Because each equals checks only its own class, two
 * subclasses holding the same number are never equal, even though their hash codes can match.
 */
package com.evvelin.xcertplay.mfi;

import kotlin.jvm.internal.Intrinsics;
import com.evvelin.xcertplay.transport.I2cTransportException;

public abstract class MfiDiscoveryError {

    /**
     * Carries the address value that was rejected. InvalidCandidateAddress(16) and
     * InvalidDeviceVersion(16) both hash to 16 but compare unequal.
     */
    public static final class InvalidCandidateAddress
    extends MfiDiscoveryError {
        public final int actual;

        public InvalidCandidateAddress(int actual) {
            this.actual = actual;
        }

        @Override
        public boolean equals(Object o) {
            MfiDiscoveryError.InvalidCandidateAddress invalidCandidateAddress;
            if (this == o) return true;
            if (!(o instanceof MfiDiscoveryError.InvalidCandidateAddress)) {
                return false;
            }
            if (this.actual == (invalidCandidateAddress = (MfiDiscoveryError.InvalidCandidateAddress) o).actual) return true;
            return false;
        }

        @Override
        public int hashCode() {
            return this.actual;
        }

        @Override
        public String toString() {
            return "InvalidCandidateAddress(actual=" + this.actual + ')';
        }
    }

    /**
     * Carries the device version that was read and rejected; the hash is that number.
     */
    public static final class InvalidDeviceVersion
    extends MfiDiscoveryError {
        public final int actual;

        public InvalidDeviceVersion(int actual) {
            this.actual = actual;
        }

        @Override
        public boolean equals(Object o) {
            MfiDiscoveryError.InvalidDeviceVersion invalidDeviceVersion;
            if (this == o) return true;
            if (!(o instanceof MfiDiscoveryError.InvalidDeviceVersion)) {
                return false;
            }
            if (this.actual == (invalidDeviceVersion = (MfiDiscoveryError.InvalidDeviceVersion) o).actual) return true;
            return false;
        }

        @Override
        public int hashCode() {
            return this.actual;
        }

        @Override
        public String toString() {
            return "InvalidDeviceVersion(actual=" + this.actual + ')';
        }
    }

    /**
     * Equality delegates to the exception's own equals through a null-safe check. hashCode calls
     * cause.hashCode() directly, so it needs a non-null cause.
     */
    public static final class Transport
    extends MfiDiscoveryError {
        public final I2cTransportException cause;

        public Transport(I2cTransportException cause) {
            this.cause = cause;
        }

        @Override
        public boolean equals(Object o) {
            MfiDiscoveryError.Transport transport;
            if (this == o) return true;
            if (!(o instanceof MfiDiscoveryError.Transport)) {
                return false;
            }
            if (Intrinsics.areEqual(this.cause, (transport = (MfiDiscoveryError.Transport) o).cause)) return true;
            return false;
        }

        @Override
        public int hashCode() {
            return this.cause.hashCode();
        }

        @Override
        public String toString() {
            return "Transport(cause=" + this.cause + ')';
        }
    }

    /**
     * Records how many bytes were expected and how many arrived; both take part in equality.
     */
    public static final class UnexpectedResponseLength
    extends MfiDiscoveryError {
        public final int expected;
        public final int actual;

        public UnexpectedResponseLength(int expected, int actual) {
            this.expected = expected;
            this.actual = actual;
        }

        @Override
        public boolean equals(Object o) {
            MfiDiscoveryError.UnexpectedResponseLength unexpectedResponseLength;
            if (this == o) return true;
            if (!(o instanceof MfiDiscoveryError.UnexpectedResponseLength)) {
                return false;
            }
            if (this.expected != (unexpectedResponseLength = (MfiDiscoveryError.UnexpectedResponseLength) o).expected) return false;
            if (this.actual == unexpectedResponseLength.actual) return true;
            return false;
        }

        @Override
        public int hashCode() {
            // The hash is expected * 31 + actual. For example, expected 4 and actual 2 give 126.
            int result = 0;
            result = result * 31 + this.expected;
            result = result * 31 + this.actual;
            return result;
        }

        @Override
        public String toString() {
            return "UnexpectedResponseLength(expected=" + this.expected + ", actual=" + this.actual + ')';
        }
    }
}
