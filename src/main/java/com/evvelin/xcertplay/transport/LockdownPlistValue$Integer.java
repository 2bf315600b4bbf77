package com.evvelin.xcertplay.transport;

public final class LockdownPlistValue$Integer extends LockdownPlistValue {
    /**
     * A 64-bit value. Equality is by value and the hash comes from Long.hashCode.
     */
    public final long value;

    public LockdownPlistValue$Integer(long value) {
        this.value = value;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LockdownPlistValue$Integer)) return false;
        LockdownPlistValue$Integer that = (LockdownPlistValue$Integer) other;
        return this.value == that.value;
    }

    public int hashCode() {
        return Long.hashCode(this.value);
    }

    public String toString() {
        return "Integer(value=" + this.value + ")";
    }
}
