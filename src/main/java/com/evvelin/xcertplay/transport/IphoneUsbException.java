package com.evvelin.xcertplay.transport;

import java.util.Objects;
import java.io.IOException;

/**
 * Holder of the iPhone USB failure kinds; callers name them as IphoneUsbException.Protocol.
 */
public abstract class IphoneUsbException {
    private IphoneUsbException() {}

    public static final class Protocol extends IOException {
        // Every variant number builds the same message-only exception.
        public Protocol(String message, int variant) {
            super(message, null);
            Objects.requireNonNull(message, "message");
        }

        /**
         * flag is ignored, and cause may be null.
         */
        public Protocol(String message, Throwable cause, boolean flag) {
            super(message, cause);
        }

        /**
         * The no-argument form always carries the USB-permission message with no cause.
         */
        public Protocol() {
            this("USB permission has not been granted", null, false);
        }

        /** Message only, no cause (Kotlin callers write this form). */
        public Protocol(String message) {
            this(message, (Throwable) null, false);
        }

        public Protocol(String message, SecurityException cause) {
            this(message, cause, false);
        }

        public Protocol(String message, Throwable cause) {
            this(message, cause, false);
            // This null check runs only after the superclass constructor has stored the message.
            Objects.requireNonNull(message, "message");
        }
    }
}
