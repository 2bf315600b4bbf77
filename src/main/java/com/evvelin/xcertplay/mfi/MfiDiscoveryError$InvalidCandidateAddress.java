package com.evvelin.xcertplay.mfi;

/**
 * A rejected candidate address, keeping the offending value. Two are equal when the values match,
 * and the value is the hash.
 */
public final class MfiDiscoveryError$InvalidCandidateAddress
extends MfiDiscoveryError {
    public final int actual;

    public MfiDiscoveryError$InvalidCandidateAddress(int actual) {
        this.actual = actual;
    }

    @Override
    public boolean equals(Object o) {
        MfiDiscoveryError$InvalidCandidateAddress invalidCandidateAddress;
        if (this == o) return true;
        if (!(o instanceof MfiDiscoveryError$InvalidCandidateAddress)) {
            return false;
        }
        if (this.actual == (invalidCandidateAddress = (MfiDiscoveryError$InvalidCandidateAddress) o).actual) return true;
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
