package com.evvelin.xcertplay.media;

/**
 * Declaration order fixes ordinal() and the entries order; reordering changes both.
 */
public enum MediaCodecSupport$AccessUnit {
    OTHER,
    KEY_WITH_PARAMETER_SETS,
    KEY_WITHOUT_PARAMETER_SETS;

    MediaCodecSupport$AccessUnit() {
    }
}
