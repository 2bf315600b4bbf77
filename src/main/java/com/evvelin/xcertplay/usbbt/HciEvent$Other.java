package com.evvelin.xcertplay.usbbt;

import java.util.Arrays;

import kotlin.ResultKt;

public final class HciEvent$Other extends ResultKt {
    public final int code;
    public final byte[] parameters;

    public HciEvent$Other(int code, byte[] parameters) {
        this.code = code;
        this.parameters = parameters;
    }

    public final String toString() {
        // The code prints as at least two hex digits. Example: code 255 with 3 bytes gives
        // "Other(0xff, 3 bytes)". parameters must be non-null.
        return String.format("Other(0x%02x, %d bytes)", Arrays.copyOf(new Object[]{
            Integer.valueOf(this.code),
            Integer.valueOf(this.parameters.length)
        }, 2));
    }
}
