/*
 * Lists the audio codecs an AudioFormat can name: AAC-LC, Opus and uncompressed LPCM.
 */
package com.evvelin.xcertplay.airplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AudioCodecKind {
        AAC_LC,
        OPUS,
        LPCM;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
