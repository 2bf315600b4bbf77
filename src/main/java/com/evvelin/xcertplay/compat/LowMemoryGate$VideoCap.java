package com.evvelin.xcertplay.compat;

/**
 * Carries no fields, so every instance is equal and the hash is constant. The limits appear only
 * in toString.
 */
public final class LowMemoryGate$VideoCap {
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof LowMemoryGate$VideoCap;
    }

    public final int hashCode() {
        return 67185;
    }

    public final String toString() {
        return "VideoCap(maxFps=30, allowHevc=false, maxScaleTenths=8)";
    }
}
