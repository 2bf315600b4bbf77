package com.evvelin.xcertplay.transport;

import java.util.Arrays;

import java.util.Objects;

public final class LockdownPlistValue$Data extends LockdownPlistValue {
    public final byte[] value;

    /**
     * Copies the input array. Without an equals override, equality stays by identity.
     */
    public LockdownPlistValue$Data(byte[] value) {
        byte[] copyOf = Arrays.copyOf(value, value.length);
        Objects.requireNonNull(copyOf, "copyOf(...)");
        this.value = copyOf;
    }
}
