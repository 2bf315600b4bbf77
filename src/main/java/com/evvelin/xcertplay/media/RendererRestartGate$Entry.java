package com.evvelin.xcertplay.media;

/**
 * Per-key restart state: when the last restart happened and the current delay,
 * starting at one second.
 */
public final class RendererRestartGate$Entry {
    /**
     * Nanosecond timestamp of the most recent restart for this key.
     */
    public long lastNs;
    public long delayNs;

    public RendererRestartGate$Entry(long lastNs) {
        this.lastNs = lastNs;
        // Each new entry starts at 1,000,000,000 ns, which is one second.
        delayNs = 1000000000L;
    }
}
