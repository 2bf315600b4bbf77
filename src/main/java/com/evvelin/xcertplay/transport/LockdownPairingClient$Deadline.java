package com.evvelin.xcertplay.transport;

public final class LockdownPairingClient$Deadline {
    public final long deadlineNanos;

    /**
     * The deadline is fixed at construction, 300 seconds (300,000,000,000 ns) ahead.
     */
    public LockdownPairingClient$Deadline() {
        this.deadlineNanos = System.nanoTime() + 300000000000L;
    }

    /**
     * Throws once the deadline has passed. Otherwise rounds up, so 1 ns left yields 1 ms and never
     * 0.
     */
    public final long remainingMillis() throws LockdownPairingException.TimedOut {
        long nanoTime = this.deadlineNanos - System.nanoTime();
        if (nanoTime <= 0) {
            throw LockdownPairingException.TimedOut.INSTANCE;
        }
        // Round up to whole milliseconds.
        return (nanoTime + 999999) / 1000000;
    }
}
