package com.evvelin.xcertplay.usbbt;

/** A data element stream that cannot be parsed. */
public final class Sdp$Malformed extends Exception {
    /**
     * This is a checked exception, so parsers must declare it, and the message says what failed.
     */
    public Sdp$Malformed(final String message) {
        super(message);
    }
}
