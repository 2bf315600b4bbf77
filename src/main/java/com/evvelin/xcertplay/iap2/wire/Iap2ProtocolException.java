/*
 * An IOException for protocol errors whose cause, if given, is another such exception.
 */
package com.evvelin.xcertplay.iap2.wire;

import java.io.IOException;

public final class Iap2ProtocolException extends IOException {
    public Iap2ProtocolException(String message, Iap2ProtocolException cause) {
        super(message, cause);
    }
}
