package com.evvelin.xcertplay.transport;

import java.io.IOException;

import java.util.Objects;

public final class IphoneUsbException$Protocol extends IOException {
    // Every variant number builds the same message-only exception.
    public IphoneUsbException$Protocol(String message, int variant) {
        super(message, null);
        Objects.requireNonNull(message, "message");
    }

    /**
     * flag is ignored, and cause may be null.
     */
    public IphoneUsbException$Protocol(String message, Throwable cause, boolean flag) {
        super(message, cause);
    }

    /**
     * The no-argument form always carries the USB-permission message with no cause.
     */
    public IphoneUsbException$Protocol() {
        this("USB permission has not been granted", null, false);
    }

    public IphoneUsbException$Protocol(String message, SecurityException cause) {
        this(message, cause, false);
    }

    public IphoneUsbException$Protocol(String message, Throwable cause) {
        this(message, cause, false);
        // This null check runs only after the superclass constructor has stored the message.
        Objects.requireNonNull(message, "message");
    }
}
