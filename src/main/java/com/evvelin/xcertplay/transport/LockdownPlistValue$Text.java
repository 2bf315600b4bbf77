package com.evvelin.xcertplay.transport;

import java.util.Objects;

public final class LockdownPlistValue$Text extends LockdownPlistValue {
    public final String value;

    public LockdownPlistValue$Text(String value) {
        // Null is rejected here, which lets hashCode below call value.hashCode() without a check.
        Objects.requireNonNull(value, "value");
        this.value = value;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LockdownPlistValue$Text)) return false;
        LockdownPlistValue$Text that = (LockdownPlistValue$Text) other;
        return Objects.equals(this.value, that.value);
    }

    /**
     * Consistent with equals, which compares the strings by content.
     */
    public int hashCode() {
        return this.value.hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Text(value=").append(this.value).append(")");
        return sb.toString();
    }
}
