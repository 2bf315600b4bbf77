package com.evvelin.xcertplay.orchestration;

import com.evvelin.xcertplay.ChangeCallback;
import com.evvelin.xcertplay.airplay.VideoInCar;
import com.evvelin.xcertplay.media.ParkedReader;

import java.io.Closeable;

/**
 * Owns the answer for its own lifetime. close() puts it back to not-allowed itself,
 * so no caller ever clears it by hand.
 */
public final class VideoInCarGate implements Closeable {
    public final ParkedReader readParked;
    public final ChangeCallback onChanged;
    /**
     * Volatile so other threads see the close without taking a lock.
     */
    public volatile boolean closed;

    public VideoInCarGate(ParkedReader readParked, ChangeCallback onChanged) {
        this.readParked = readParked;
        this.onChanged = onChanged;
    }

    @Override
    public final void close() {
        // Repeat calls write the same values, so closing twice changes nothing.
        this.closed = true;
        VideoInCar.allowed = false;
    }
}
