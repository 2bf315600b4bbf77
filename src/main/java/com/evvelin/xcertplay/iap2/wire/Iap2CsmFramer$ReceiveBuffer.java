package com.evvelin.xcertplay.iap2.wire;

import java.util.Arrays;

public final class Iap2CsmFramer$ReceiveBuffer {
    private static final int capacity = 65535;

    public int head;
    public int tail;
    // Selects which buffer variant this instance is; all variants behave the same.
    public final int variant;
    public final byte[] bytes;

    public Iap2CsmFramer$ReceiveBuffer(int variant) {
        this.variant = variant;
        this.bytes = new byte[capacity];
    }

    /**
     * Unread bytes lie in bytes[head, tail), with 0 <= head <= tail <= capacity.
     */
    public int getSize() {
        return tail - head;
    }

    public final int remainingCapacity() {
        // Compacting first means space freed by consumed bytes counts, so calling this may shift
        // data.
        compact();
        return capacity - tail;
    }

    /**
     * Copies the first length unread bytes out and consumes them; length outside 0..getSize()
     * throws.
     */
    public byte[] take(int length) {
        if (length < 0 || length > getSize()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] result = Arrays.copyOfRange(bytes, head, head + length);
        discard(length);
        return result;
    }

    public final void discard(int length) {
        if (length < 0 || length > getSize()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        head += length;
        // Resetting once empty keeps later appends at the start without a copy.
        if (head == tail) {
            head = 0;
            tail = 0;
        }
    }

    // Moves the unread bytes to the start of the buffer.
    private void compact() {
        if (head == 0) {
            return;
        }
        if (head < tail) {
            System.arraycopy(bytes, head, bytes, 0, tail - head);
        }
        tail -= head;
        head = 0;
    }
}
