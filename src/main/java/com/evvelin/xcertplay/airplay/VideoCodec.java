/*
 * Lists the two video codecs, H264 and H265, in that fixed order.
 */
package com.evvelin.xcertplay.airplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum VideoCodec {
    H264,
    H265;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
