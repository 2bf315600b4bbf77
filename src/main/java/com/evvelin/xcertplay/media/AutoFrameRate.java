package com.evvelin.xcertplay.media;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

/** Value types of the automatic frame-rate and codec choice. */
public final class AutoFrameRate {

    /**
     * The frame rate the auto-select settled on, and why.
     */
    public static final class Decision {
        public final int fps;

        public final @NotNull String reason;


        public Decision(
            final int fps,
            final @NotNull String reason) {

            super();
            this.fps = fps;
            this.reason = reason;
        }


        @Override
        public boolean equals(final Object other) {
            if (this != other) {
                return other instanceof Decision ? ((Decision) other).fps == this.fps && ((Decision) other).reason.equals(this.reason) : false;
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

    /**
     * Whether to use HEVC, and why.
     */
    public static final class HevcDecision {
        public final boolean use;

        public final @NotNull String reason;


        public HevcDecision(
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
                return other instanceof HevcDecision ? ((HevcDecision) other).use == this.use && ((HevcDecision) other).reason.equals(this.reason) : false;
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

    /**
     * Decoder capabilities gathered for the frame-rate decision.
     */
    public static final class Probe {
        public final boolean queryAvailable;

        public final String codecName;

        public final boolean hardware;

        /** Whether the decoder lists 60 among its supported frame rates. */
        public final boolean supports60;

        /** Measured frame rate, or null when none was measured. */
        public final Double measuredLow;


        /**
         * A probe without codec details: codecName and measuredLow are null, and hardware and
         * supports60 are false.
         */
        public Probe(final boolean queryAvailable) {
            this(queryAvailable, null, false, false, null);
        }

        public Probe(
            final boolean queryAvailable,
            final String codecName,
            final boolean hardware,
            final boolean supports60,
            final Double measuredLow) {

            super();
            this.queryAvailable = queryAvailable;
            this.codecName = codecName;
            this.hardware = hardware;
            this.supports60 = supports60;
            this.measuredLow = measuredLow;
        }


        @Override
        public boolean equals(final Object other) {
            if (this != other) {
                // codecName and measuredLow are compared null-safely, so two nulls are equal.
                // measuredLow follows Double.equals, so NaN equals NaN and 0.0 differs from -0.0.
                return other instanceof Probe ? ((Probe) other).queryAvailable == this.queryAvailable && Intrinsics.areEqual(((Probe) other).codecName, this.codecName) && ((Probe) other).hardware == this.hardware && ((Probe) other).supports60 == this.supports60 && Intrinsics.areEqual(((Probe) other).measuredLow, this.measuredLow) : false;
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            // Fields feed the hash in declaration order with factor 31. A null field adds 0, which
            // keeps hashCode consistent with equals.
            final int queryHash = (this.queryAvailable ? 1231 : 1237) * 31;
            final String name = this.codecName;
            final int partial = ((queryHash + (name == null ? 0 : name.hashCode())) * 31 + (this.hardware ? 1231 : 1237)) * 31 + (this.supports60 ? 1231 : 1237);
            final Double measured = this.measuredLow;
            return partial * 31 + (measured == null ? 0 : measured.hashCode());
        }

        @Override
        public @NotNull String toString() {
            return "Probe(queryAvailable=" + this.queryAvailable + ", codecName=" + this.codecName + ", hardware=" + this.hardware + ", supports60=" + this.supports60 + ", measuredLow=" + this.measuredLow + ')';
        }
    }
}
