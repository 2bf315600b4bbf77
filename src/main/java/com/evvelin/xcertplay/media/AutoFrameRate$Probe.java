package com.evvelin.xcertplay.media;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Decoder capabilities gathered for the frame-rate decision.
 */
public final class AutoFrameRate$Probe {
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
    public AutoFrameRate$Probe(final boolean queryAvailable) {
        this(queryAvailable, null, false, false, null);
    }

    public AutoFrameRate$Probe(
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
            return other instanceof AutoFrameRate$Probe ? ((AutoFrameRate$Probe) other).queryAvailable == this.queryAvailable && Intrinsics.areEqual(((AutoFrameRate$Probe) other).codecName, this.codecName) && ((AutoFrameRate$Probe) other).hardware == this.hardware && ((AutoFrameRate$Probe) other).supports60 == this.supports60 && Intrinsics.areEqual(((AutoFrameRate$Probe) other).measuredLow, this.measuredLow) : false;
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
