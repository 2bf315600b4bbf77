/*
 * Immutable holder for one mux frame's four header integers and its payload bytes, with value
 * equality that covers every field including the payload contents.
 */
package com.evvelin.xcertplay.transport;

import java.util.Arrays;


/**
 * A mux frame: header fields plus a payload.
 */
public final class UsbMuxFrame {
    public final int protocol;
    /**
     * Stored as given; nothing here ties it to payload.length.
     */
    public final int length;
    public final int word8;
    public final int sequence;
    public final byte[] payload;

    public UsbMuxFrame(int protocol, int length, int word8, int sequence, byte[] payload) {
        this.protocol = protocol;
        this.length = length;
        this.word8 = word8;
        this.sequence = sequence;
        // The array reference is kept as passed, so later writes to that array show through this
        // frame.
        this.payload = payload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UsbMuxFrame)) return false;
        UsbMuxFrame that = (UsbMuxFrame) o;
        if (this.protocol != that.protocol) return false;
        if (this.length != that.length) return false;
        if (this.word8 != that.word8) return false;
        if (this.sequence != that.sequence) return false;
        // Compares payload bytes, not references, so two frames built from separate but identical
        // arrays are equal; a null payload equals only another null payload.
        if (!Arrays.equals(this.payload, that.payload)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = protocol;
        result = result * 31 + length;
        result = result * 31 + word8;
        result = result * 31 + sequence;
        result = result * 31 + Arrays.hashCode(payload);
        return result;
    }

    @Override
    public String toString() {
        return "UsbMuxFrame(protocol=" + protocol + ", length=" + length + ", word8=" + word8 + ", sequence=" + sequence + ", payload=" + Arrays.toString(payload) + ")";
    }
}
