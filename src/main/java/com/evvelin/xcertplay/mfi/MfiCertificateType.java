/*
 * Two certificate types; the private entries list is built from values() in declaration order.
 */
package com.evvelin.xcertplay.mfi;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MfiCertificateType {
    MFI,
    BAA;

    private static final EnumEntries<MfiCertificateType> entries = EnumEntriesKt.enumEntries(values());
}
