package com.evvelin.xcertplay.mfi;

import com.evvelin.xcertplay.transport.I2cTransportException;

import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps an I2C transport exception. Equality defers to the exception's equals, which is identity
 * unless I2cTransportException overrides it.
 */
public final class MfiDiscoveryError$Transport
extends MfiDiscoveryError {
    public final I2cTransportException cause;

    public MfiDiscoveryError$Transport(I2cTransportException cause) {
        this.cause = cause;
    }

    @Override
    public boolean equals(Object o) {
        MfiDiscoveryError$Transport transport;
        if (this == o) return true;
        if (!(o instanceof MfiDiscoveryError$Transport)) {
            return false;
        }
        if (Intrinsics.areEqual(this.cause, (transport = (MfiDiscoveryError$Transport) o).cause)) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // The cause must not be null, because hashCode dereferences it.
        return this.cause.hashCode();
    }

    @Override
    public String toString() {
        return "Transport(cause=" + this.cause + ')';
    }
}
