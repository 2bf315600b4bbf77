package com.evvelin.xcertplay.usbbt;

/**
 * The Service Discovery Protocol pieces shared by the SDP server and the SDP queries.
 */
public final class Sdp {

    /** A data element stream that cannot be parsed. */
    public static final class Malformed extends Exception {
        /**
         * This is a checked exception, so parsers must declare it, and the message says what failed.
         */
        public Malformed(final String message) {
            super(message);
        }
    }
}
