package com.evvelin.xcertplay.compat;

/**
 * Native file-descriptor helpers from the legacy_compat library.
 */
public abstract class LegacyFd {
    public static final native int pollReadable(int fd, int timeoutMs);

    public static final native int setNonBlocking(int fd);

    static {
        // Runs once when the class is initialized, and neither native method can be called until
        // it succeeds.
        System.loadLibrary("legacy_compat");
    }
}
