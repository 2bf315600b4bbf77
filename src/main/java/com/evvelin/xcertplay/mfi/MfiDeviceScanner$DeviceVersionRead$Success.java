package com.evvelin.xcertplay.mfi;

/**
 * A successful version read. The value is also the hash code, so equal values always hash alike.
 */
public final class MfiDeviceScanner$DeviceVersionRead$Success {
    public final int value;

    public MfiDeviceScanner$DeviceVersionRead$Success(int value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        MfiDeviceScanner$DeviceVersionRead$Success success;
        if (this == o) return true;
        if (!(o instanceof MfiDeviceScanner$DeviceVersionRead$Success)) {
            return false;
        }
        if (this.value == (success = (MfiDeviceScanner$DeviceVersionRead$Success) o).value) return true;
        return false;
    }

    @Override
    public int hashCode() {
        return this.value;
    }

    @Override
    public String toString() {
        return "Success(value=" + this.value + ')';
    }
}
