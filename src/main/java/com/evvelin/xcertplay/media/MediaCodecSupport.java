package com.evvelin.xcertplay.media;

/** MediaCodec helpers for the video decoder. */
public final class MediaCodecSupport {

    /**
     * Declaration order fixes ordinal() and the entries order; reordering changes both.
     */
    public enum AccessUnit {
        OTHER,
        KEY_WITH_PARAMETER_SETS,
        KEY_WITHOUT_PARAMETER_SETS;

        AccessUnit() {
        }
    }
}
