package com.evvelin.xcertplay.media;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Declaration order fixes ordinal() and the entries order; reordering changes both.
 */
public enum MediaCodecSupport$AccessUnit {
    OTHER,
    KEY_WITH_PARAMETER_SETS,
    KEY_WITHOUT_PARAMETER_SETS;

    private static final EnumEntries<MediaCodecSupport$AccessUnit> $ENTRIES = new EnumEntriesList(values());

    MediaCodecSupport$AccessUnit() {
    }
}
