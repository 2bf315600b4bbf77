package com.evvelin.xcertplay.media;

import org.jetbrains.annotations.NotNull;

/**
 * The frame rate the auto-select settled on, and why.
 */
public final class AutoFrameRate$Decision {
    public final int fps;

    public final @NotNull String reason;


    public AutoFrameRate$Decision(
        final int fps,
        final @NotNull String reason) {

        super();
        this.fps = fps;
        this.reason = reason;
    }


    @Override
    public boolean equals(final Object other) {
        if (this != other) {
            return other instanceof AutoFrameRate$Decision ? ((AutoFrameRate$Decision) other).fps == this.fps && ((AutoFrameRate$Decision) other).reason.equals(this.reason) : false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Both fps and reason feed the hash, matching equals. Two decisions with the same fps but
        // different reasons are not equal.
        return this.reason.hashCode() + this.fps * 31;
    }

    @Override
    public @NotNull String toString() {
        return "Decision(fps=" + this.fps + ", reason=" + this.reason + ')';
    }
}
