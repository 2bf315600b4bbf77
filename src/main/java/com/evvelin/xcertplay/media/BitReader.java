package com.evvelin.xcertplay.media;

/**
 * Reads an RBSP most significant bit first: fixed-width fields and Exp-Golomb codes (ue/se).
 * Reading past the end throws IllegalStateException.
 */
public final class BitReader {
    private final byte[] data;
    private int position;

    public BitReader(byte[] data) {
        this.data = data;
    }

    /** Reads count (0..32) bits as an unsigned value. */
    public int bits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int index = position >> 3;
            if (index >= data.length) {
                throw new IllegalStateException("bit reader past end");
            }
            int bit = (data[index] >> (7 - (position & 7))) & 1;
            value = (value << 1) | bit;
            position++;
        }
        return value;
    }

    /** Unsigned Exp-Golomb code. */
    public int ue() {
        int leadingZeros = 0;
        while (bits(1) == 0) {
            leadingZeros++;
            if (leadingZeros > 31) {
                throw new IllegalStateException("bad exp-golomb code");
            }
        }
        return (int) ((1L << leadingZeros) - 1 + (leadingZeros == 0 ? 0 : (bits(leadingZeros) & 0xffffffffL)));
    }

    /** Signed Exp-Golomb code: 1, 2, 3, 4 map to 1, -1, 2, -2. */
    public int se() {
        int code = ue();
        return (code & 1) == 1 ? (code + 1) / 2 : -(code / 2);
    }
}
