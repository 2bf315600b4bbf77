package com.evvelin.xcertplay.transport;

/**
 * If the library is missing, first use throws UnsatisfiedLinkError and later uses throw
 * NoClassDefFoundError.
 */
public final class NativeLinuxI2cBridge {
    // Loads the native I2C library when the class is initialized.
    static {
        System.loadLibrary("xcertplay_i2c");
    }
}
