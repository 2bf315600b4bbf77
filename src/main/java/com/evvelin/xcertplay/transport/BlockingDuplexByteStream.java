package com.evvelin.xcertplay.transport;

import java.io.Closeable;

/**
 * A closeable byte transport whose calls block: writes until they complete, reads until data
 * arrives or the timeout passes.
 */
public interface BlockingDuplexByteStream extends Closeable {
    /** Writes the bytes of {@code data}. */
    void send(byte[] data);

    /** Reads up to {@code length} bytes, waiting at most {@code timeoutMs}, and returns what was read. */
    byte[] recv(int length, long timeoutMs);
}
