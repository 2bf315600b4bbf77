package com.evvelin.xcertplay.media;

import org.jetbrains.annotations.NotNull;

/**
 * Whether to use HEVC, and why.
 */
public final class AutoFrameRate$HevcDecision {
    public final boolean use;

    public final @NotNull String reason;


    public AutoFrameRate$HevcDecision(
        final boolean use,
        final @NotNull String reason) {

        super();
        this.use = use;
        this.reason = reason;
    }


    @Override
    public boolean equals(final Object other) {
        if (this != other) {
            // Equal only when both use and reason match.
            return other instanceof AutoFrameRate$HevcDecision ? ((AutoFrameRate$HevcDecision) other).use == this.use && ((AutoFrameRate$HevcDecision) other).reason.equals(this.reason) : false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // 1231 and 1237 are the Boolean.hashCode values for true and false.
        return this.reason.hashCode() + ((this.use ? 1231 : 1237) * 31);
    }

    @Override
    public @NotNull String toString() {
        return "HevcDecision(use=" + this.use + ", reason=" + this.reason + ')';
    }
}
