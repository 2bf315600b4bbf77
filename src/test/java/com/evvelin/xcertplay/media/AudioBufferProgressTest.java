package com.evvelin.xcertplay.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioBufferProgressTest {
    @Test
    public void queuedBytesFollowTheWrappingPlaybackHead() {
        AudioBufferProgress progress = new AudioBufferProgress(4);
        progress.writtenBytes = 4000;
        assertEquals(3600, progress.queuedBytes(100));
        // The 32-bit head wraps: -6 then 6 are 12 more frames, not a step back.
        AudioBufferProgress wrapping = new AudioBufferProgress(4);
        wrapping.queuedBytes(-6);
        wrapping.writtenBytes = 4 * (0xFFFF_FFFAL + 100);
        assertEquals(4 * (100 - 12), wrapping.queuedBytes(6));
        // More frames played than written never gives a negative backlog.
        assertEquals(0, new AudioBufferProgress(4).queuedBytes(10));
    }
}
