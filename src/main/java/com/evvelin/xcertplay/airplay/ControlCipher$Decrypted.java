package com.evvelin.xcertplay.airplay;

import java.util.Arrays;

import java.util.Objects;

/** [data] is the decrypted plaintext of all complete frames, [rest] the incomplete tail. */
public final class ControlCipher$Decrypted {
    public final byte[] data;
    public final byte[] rest;

    /**
     * The data holds the plaintext of every complete frame, joined in order. The rest holds the
     * bytes still waiting for more input.
     */
    public ControlCipher$Decrypted(byte[] data, byte[] rest) { this.data = data; this.rest = rest; }

    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ControlCipher$Decrypted)) return false;
        ControlCipher$Decrypted o = (ControlCipher$Decrypted) other;
        return Objects.equals(data, o.data) && Objects.equals(rest, o.rest);
    }

    /**
     * The hash is built from the contents of both arrays.
     */
    @Override public final int hashCode() { return Arrays.hashCode(data) * 31 + Arrays.hashCode(rest); }

    @Override public final String toString() {
        return "Decrypted(data=" + Arrays.toString(data) + ", rest=" + Arrays.toString(rest) + ")";
    }
}
