package com.evvelin.xcertplay.airplay;

/** Sequence, timestamp and nonce counters for the microphone stream. */
public final class MicrophoneCounters {
    /**
     * A new instance starts all three counters at zero.
     */
    public int sequence = 0;
    public int timestamp = 0;
    public long nonce = 0L;

    public MicrophoneCounters() {}
}
