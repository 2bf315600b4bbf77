package com.evvelin.xcertplay.media;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Declaration order fixes ordinal values, and reordering changes them.
 */
public enum NoPictureWatch$Verdict {
    WAIT,
    ASK_KEY_FRAME,
    RESTART_DECODER;

    private static final EnumEntries<NoPictureWatch$Verdict> $ENTRIES = new EnumEntriesList(values());

    NoPictureWatch$Verdict() {
    }
}
