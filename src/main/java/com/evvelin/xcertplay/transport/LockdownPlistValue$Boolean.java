package com.evvelin.xcertplay.transport;

public final class LockdownPlistValue$Boolean extends LockdownPlistValue {
    public final boolean value;

    public LockdownPlistValue$Boolean(boolean value) {
        this.value = value;
    }

    /**
     * Equality is by value. Two instances with the same flag are equal and hash alike through
     * Boolean.hashCode.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LockdownPlistValue$Boolean)) return false;
        LockdownPlistValue$Boolean that = (LockdownPlistValue$Boolean) other;
        return this.value == that.value;
    }

    public int hashCode() {
        return Boolean.hashCode(this.value);
    }

    public String toString() {
        return "Boolean(value=" + this.value + ")";
    }
}
