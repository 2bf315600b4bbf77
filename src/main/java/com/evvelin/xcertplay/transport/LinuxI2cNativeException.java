/*
 * IOException carrying an errno code beside its message; a null message throws
 * NullPointerException after the superclass is built.
 */
package com.evvelin.xcertplay.transport;

import java.io.IOException;

import java.util.Objects;

public final class LinuxI2cNativeException extends IOException {
    public final int errnoCode;

    public LinuxI2cNativeException(int errnoCode, String message) {
        super(message);
        Objects.requireNonNull(message, "message");
        this.errnoCode = errnoCode;
    }
}
