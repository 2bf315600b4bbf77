package com.evvelin.xcertplay.mfi;

/**
 * A device version that was not accepted, keeping the value read. Two are equal when the values
 * match, and the value is the hash.
 */
public final class MfiDiscoveryError$InvalidDeviceVersion
extends MfiDiscoveryError {
    public final int actual;

    public MfiDiscoveryError$InvalidDeviceVersion(int actual) {
        this.actual = actual;
    }

    @Override
    public boolean equals(Object o) {
        MfiDiscoveryError$InvalidDeviceVersion invalidDeviceVersion;
        if (this == o) return true;
        if (!(o instanceof MfiDiscoveryError$InvalidDeviceVersion)) {
            return false;
        }
        if (this.actual == (invalidDeviceVersion = (MfiDiscoveryError$InvalidDeviceVersion) o).actual) return true;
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
