package com.evvelin.xcertplay.mfi;

/**
 * A reply whose length was not the expected one; both the expected and the actual counts are kept.
 */
public final class MfiDiscoveryError$UnexpectedResponseLength
extends MfiDiscoveryError {
    public final int expected;
    public final int actual;

    public MfiDiscoveryError$UnexpectedResponseLength(int expected, int actual) {
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public boolean equals(Object o) {
        MfiDiscoveryError$UnexpectedResponseLength unexpectedResponseLength;
        if (this == o) return true;
        if (!(o instanceof MfiDiscoveryError$UnexpectedResponseLength)) {
            return false;
        }
        if (this.expected != (unexpectedResponseLength = (MfiDiscoveryError$UnexpectedResponseLength) o).expected) return false;
        if (this.actual == unexpectedResponseLength.actual) return true;
        return false;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // For example, expected 1 and actual 0 hash to 31.
        result = result * 31 + this.expected;
        result = result * 31 + this.actual;
        return result;
    }

    @Override
    public String toString() {
        return "UnexpectedResponseLength(expected=" + this.expected + ", actual=" + this.actual + ')';
    }
}
