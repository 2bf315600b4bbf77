/*
 * Writes PCM to an AudioTrack without blocking, retrying every 5 ms while the renderer runs and
 * the thread isn't interrupted. It fails the renderer with a stall report once writes have
 * accepted nothing for 500 ms. Each zero-byte write bumps the renderer's per-window counter.
 */
package com.evvelin.xcertplay.media;

import android.media.AudioTrack;

public final class AudioWriteGuard {
    private static final long NO_PROGRESS_NS = 500_000_000L;
    private static final int RETRY_MS = 5;

    private AudioWriteGuard() {}

    public static int write(AudioRenderer r, AudioTrack track, byte[] data, int off, int n) {
        // The stall clock starts once per call, not once per retry.
        long zeroWriteStartNs = System.nanoTime();
        while (r.running && !Thread.currentThread().isInterrupted()) {
            int written = track.write(data, off, n, AudioTrack.WRITE_NON_BLOCKING);
            // Any nonzero result, including negative error codes, goes back to the caller as is;
            // an empty request returns at once instead of counting as a stall.
            if (written != 0 || n == 0) return written;
            r.zeroWritesThisWindow++;
            if (!r.running || Thread.currentThread().isInterrupted()) return 0;
            long stalledNs = System.nanoTime() - zeroWriteStartNs;
            if (stalledNs >= NO_PROGRESS_NS) {
                long stalledMs = stalledNs / 1_000_000;
                r.maxWriteMs = Math.max(r.maxWriteMs, stalledMs);
                r.fail("AU-OUT-STALLED", "AudioTrack accepted no PCM for " + stalledMs
                        + "ms (nonblocking); pendingBytes=" + n
                        + " queue=" + r.queue.size() + " route=" + r.routeSummary);
                return 0;
            }
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag so the caller still sees the interrupt.
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        return 0;
    }
}
