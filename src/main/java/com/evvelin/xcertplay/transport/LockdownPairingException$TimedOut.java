package com.evvelin.xcertplay.transport;

public final class LockdownPairingException$TimedOut extends LockdownPairingException {
    /**
     * Thrown by the deadline check. Its stack trace is captured once when the class initializes,
     * not where the timeout occurs.
     */
    public static final LockdownPairingException$TimedOut INSTANCE = new LockdownPairingException$TimedOut();

    public LockdownPairingException$TimedOut() {
        super("Lockdown pairing timed out");
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof LockdownPairingException$TimedOut) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return -1925560811;
    }

    public String toString() {
        return "TimedOut";
    }
}
