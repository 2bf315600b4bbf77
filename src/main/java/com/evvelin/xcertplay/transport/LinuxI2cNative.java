/*
 * Native I2C calls reached through the shared INSTANCE: open a path to a descriptor, run a
 * transaction on it, close it.
 */
package com.evvelin.xcertplay.transport;

final class LinuxI2cNative {
    public static final LinuxI2cNative INSTANCE = new LinuxI2cNative();

    public final native void close(int fileDescriptor);

    public final native int open(String path);

    public final native byte[] transaction(int fileDescriptor, int slaveAddress, byte[] writeBytes, int readLength);

    public LinuxI2cNative() {}
}
