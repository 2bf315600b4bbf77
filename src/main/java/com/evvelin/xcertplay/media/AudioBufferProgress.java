package com.evvelin.xcertplay.media;

/** Bytes written but not yet played, from playback-head position deltas. */
public final class AudioBufferProgress {
    public final int frameBytes;
    public long lastHead;
    public long playedFrames;
    public long writtenBytes;

    public AudioBufferProgress(int frameBytes) {
        this.frameBytes = frameBytes;
    }

    public final long queuedBytes(int head) {
        long h = head & 0xFFFFFFFFL;
        // Head 4294967290 followed by head 6 counts as 12 more played frames, not a negative step.
        playedFrames += (h - lastHead) & 0xFFFFFFFFL; // unsigned 32-bit wrap-around delta
        lastHead = h;
        long q = writtenBytes - playedFrames * frameBytes;
        // Never negative, even when the head reports more frames than were written.
        return q < 0 ? 0 : q;
    }
}
