/*
 * Static JNI entry points for usbfs operations, bound from the legacy_compat library loaded when
 * the class initializes; as LegacyBulkReader uses them, submitRead yields a handle or a negative
 * errno.
 */
package com.evvelin.xcertplay.transport;

public abstract class LegacyUsbfs {
    public static final native int connectKernelDriver(int fd, int interfaceNumber);

    public static final native void discardRead(int fd, long pending);

    public static final native int setInterface(int fd, int interfaceNumber, int alternateSetting);

    public static final native int setConfiguration(int fd, int configuration);

    public static final native long submitRead(int fd, int endpointAddress, int chunkBytes);

    public static final native int awaitRead(long pending, byte[] target, int timeoutMs);

    public static final native void freeRead(long pending);

    static {
        System.loadLibrary("legacy_compat");
    }
}
