/*
 * Holds one parameter as an id that fits in an unsigned 16-bit value, plus its own copy of the
 * payload bytes, and rejects out-of-range input at construction. Equality and hashing compare
 * contents, so equal ids and bytes make equal parameters.
 */
package com.evvelin.xcertplay.iap2.wire;

import java.util.Arrays;

import kotlin.text.StringsKt;

public final class Iap2Parameter {
    public final int id;
    public final byte[] bytes;

    public Iap2Parameter(int id, byte[] payload) {
        if (id < 0 || id >= 65536) {
            throw new IllegalArgumentException("CSM parameter id must fit in u16");
        }
        if (payload.length > 65531) {
            throw new IllegalArgumentException("CSM parameter payload exceeds 65531 bytes");
        }
        this.id = id;
        // Copying keeps later writes to the caller's array from changing this parameter;
        // getPayload also hands out a copy.
        this.bytes = Arrays.copyOf(payload, payload.length);
    }

    public final byte[] getPayload() {
        return Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof Iap2Parameter) {
            Iap2Parameter other = (Iap2Parameter) o;
            return id == other.id && Arrays.equals(bytes, other.bytes);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int result = id;
        result = 31 * result + Arrays.hashCode(bytes);
        return result;
    }

    @Override
    public final String toString() {
        // Hex is lowercase and zero-padded to four digits: id 26 with three bytes prints
        // "Iap2Parameter(id=0x001a, payload=3 bytes)".
        return "Iap2Parameter(id=0x" + StringsKt.padStart(Integer.toString(id, 16), 4, '0') +
                ", payload=" + bytes.length + " bytes)";
    }
}
