/*
 * Holds one record made of an int type and a non-null byte array value, with equality, hashing and
 * a text form built from both.
 */
package com.evvelin.xcertplay.airplay;

import java.util.Arrays;

import java.util.Objects;

public final class Tlv8Item {
    public final int type;
    public final byte[] value;

    public Tlv8Item(int type, byte[] value) {
        // A null value is refused at construction.
        Objects.requireNonNull(value, "value");
        this.type = type;
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Tlv8Item)) {
            return false;
        }
        Tlv8Item that = (Tlv8Item) other;
        return this.type == that.type && Arrays.equals(this.value, that.value);
    }

    @Override
    public final int hashCode() {
        // Example: type 2 with value {1} gives Arrays.hashCode 32, plus 62, which is 94.
        return Arrays.hashCode(this.value) + (this.type * 31);
    }

    @Override
    public final String toString() {
        String valueStr = Arrays.toString(this.value);
        return "Tlv8Item(type=" + this.type + ", value=" + valueStr + ")";
    }
}
