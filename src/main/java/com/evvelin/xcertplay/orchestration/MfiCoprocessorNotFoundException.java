/*
 * An IOException whose message must not be null; a null message throws NullPointerException right
 * after the superclass constructor runs.
 */
package com.evvelin.xcertplay.orchestration;

import java.io.IOException;

import java.util.Objects;

/** No MFi coprocessor could be reached. */
public final class MfiCoprocessorNotFoundException extends IOException {
    public MfiCoprocessorNotFoundException(String message) {
        super(message);
        Objects.requireNonNull(message);
    }
}
