/*
 * Holds the decoder-load state for one video session. The frame rate and codec flags are fixed
 * when the guard is built. The two deques start empty and the counters start at zero and false.
 * Nothing here changes them, so whatever code uses the guard must fill and update them. Adaptation
 * is an immutable value that pairs two switch flags with a reason string.
 */
package com.evvelin.xcertplay.media;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;

/** Decoder-load state for one video session: the current frame rate and codec, and the windows counted so far. */
public final class VideoLoadGuard {

    public final boolean sixtyFps;
    public final boolean hevc;
    /**
     * Starts empty; elements are appended and removed by callers, since this class has no methods
     * that touch it.
     */
    public final ArrayDeque<Boolean> seconds = new ArrayDeque<>();
    public final ArrayDeque<VideoWindow> recent = new ArrayDeque<>();

    /**
     * Starts at zero, as do pictureSeconds and concluded (false), until callers assign them.
     */
    public int windows;
    public int pictureSeconds;
    public boolean concluded;

    public VideoLoadGuard(boolean sixtyFps, boolean hevc) {
        this.sixtyFps = sixtyFps;
        this.hevc = hevc;
    }

    /**
     * Equal when both flags and why match; the reason is compared with a null-safe equals.
     */
    public static final class Adaptation {
        public final boolean to30Fps;
        public final boolean toH264;
        public final String why;

        public Adaptation(String why, boolean to30Fps, boolean toH264) {
            this.to30Fps = to30Fps;
            this.toH264 = toH264;
            this.why = why;
        }

        @Override
        public boolean equals(Object o) {
            Adaptation adaptation;
            if (this == o) return true;
            if (!(o instanceof Adaptation)) return false;
            if (this.to30Fps != (adaptation = (Adaptation) o).to30Fps) return false;
            if (this.toH264 != adaptation.toH264) return false;
            if (Intrinsics.areEqual(this.why, adaptation.why)) return true;
            return false;
        }

        @Override
        public int hashCode() {
            int result = 0;
            result = result * 31 + (this.to30Fps ? 1231 : 1237);
            result = result * 31 + (this.toH264 ? 1231 : 1237);
            // Needs a non-null why, because hashCode calls why.hashCode() directly even though
            // equals accepts null.
            result = result * 31 + this.why.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Adaptation(to30Fps=" + this.to30Fps + ", toH264=" + this.toH264 + ", why=" + this.why + ')';
        }
    }
}
