/*
 * Unsigned integer leaf that records its encoded width. Equality needs both width and value to
 * match, so UInt(1, 5) differs from UInt(2, 5).
 */
package com.evvelin.xcertplay.usbbt;

/**
 * An unsigned integer stored in [bytes] octets.
 */
public final class DataElement$UInt extends DataElement {
    public final int bytes;
    public final long value;

    public DataElement$UInt(int bytes, long value) {
        this.bytes = bytes;
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DataElement$UInt)) return false;
        DataElement$UInt uInt = (DataElement$UInt) other;
        return this.bytes == uInt.bytes && this.value == uInt.value;
    }

    @Override
    public final int hashCode() {
        int i = this.bytes * 31;
        long value = this.value;
        // Folds the long into an int as Long.hashCode does, then adds 31 times the width; for
        // bytes 2 and value 5 this gives 62 + 5 = 67.
        return i + ((int) (value ^ (value >>> 32)));
    }

    @Override
    public final String toString() {
        return "UInt(bytes=" + this.bytes + ", value=" + this.value + ")";
    }
}
