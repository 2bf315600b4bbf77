package com.evvelin.xcertplay.transport;

import java.io.IOException;

/**
 * Base of all pairing failures; IOException handlers also catch it.
 */
public abstract class LockdownPairingException extends IOException {
    public LockdownPairingException(String str) {
        super(str);
    }
}
