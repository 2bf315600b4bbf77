package com.evvelin.xcertplay.mfi;

import kotlin.jvm.internal.Intrinsics;

/**
 * A failed version read carrying its discovery error. Equality and hash delegate to that error, so
 * it must not be null.
 */
public final class MfiDeviceScanner$DeviceVersionRead$Failure {
    public final MfiDiscoveryError error;

    public MfiDeviceScanner$DeviceVersionRead$Failure(MfiDiscoveryError error) {
        this.error = error;
    }

    @Override
    public boolean equals(Object o) {
        MfiDeviceScanner$DeviceVersionRead$Failure failure;
        if (this == o) return true;
        if (!(o instanceof MfiDeviceScanner$DeviceVersionRead$Failure)) {
            return false;
        }
        if (Intrinsics.areEqual(this.error, (failure = (MfiDeviceScanner$DeviceVersionRead$Failure) o).error)) return true;
        return false;
    }

    @Override
    public int hashCode() {
        return this.error.hashCode();
    }

    @Override
    public String toString() {
        return "Failure(error=" + this.error + ')';
    }
}
