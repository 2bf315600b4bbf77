/*
 * Reads an AudioTrack's underrun count, returning -1 for SDKs below 24 and -2 when no count can be
 * had. It formats the change from a baseline count and appends session fields to a stats builder.
 */
package com.evvelin.xcertplay.media;

import android.media.AudioTrack;

public final class AudioStatsDiagnostics {
    private static final int UNSUPPORTED = -1;
    private static final int UNAVAILABLE = -2;

    private AudioStatsDiagnostics() {}

    public static int readUnderruns(AudioTrack track, int sdk) {
        if (sdk < 24) return UNSUPPORTED;
        if (track == null) return UNAVAILABLE;
        try {
            int rawCount = Api24.underruns(track);
            // Platform error codes below zero are folded into UNAVAILABLE.
            return rawCount >= 0 ? rawCount : UNAVAILABLE;
        } catch (RuntimeException | LinkageError ignored) {
            return UNAVAILABLE;
        }
    }

    public static String underrunDelta(int current, int baseline) {
        if (current == UNSUPPORTED) return "unsupported";
        // A missing baseline or a count that went backwards gives unavailable; current 7 with
        // baseline 4 gives +3.
        if (baseline < 0 || current < baseline) return "unavailable";
        return "+" + (current - baseline);
    }

    public static void appendSession(StringBuilder stats, long startNs, boolean active) {
        stats.append(" audioSessionStartNs=").append(startNs)
                .append(" closeRequested=").append(!active);
    }

    /**
     * Keeps the API 24 call in its own nested class; LinkageError is caught at the call site as
     * well.
     */
    private static final class Api24 {
        static int underruns(AudioTrack track) {
            return track.getUnderrunCount();
        }
    }
}
