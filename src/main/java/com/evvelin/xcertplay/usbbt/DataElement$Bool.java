/*
 * Boolean leaf element with equality based on its value.
 */
package com.evvelin.xcertplay.usbbt;

public final class DataElement$Bool extends DataElement {
    public final boolean value;

    public DataElement$Bool(boolean value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DataElement$Bool)) return false;
        DataElement$Bool bool = (DataElement$Bool) other;
        return this.value == bool.value;
    }

    @Override
    public final int hashCode() {
        // Uses the same constants as Boolean.hashCode, 1231 for true and 1237 for false, so it
        // agrees with hashing the boxed value.
        return this.value ? 1231 : 1237;
    }

    @Override
    public final String toString() {
        return "Bool(value=" + this.value + ")";
    }
}
