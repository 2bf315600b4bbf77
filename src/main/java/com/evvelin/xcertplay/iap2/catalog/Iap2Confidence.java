/*
 * Two-level confidence rating that each Iap2Endpoint carries as a required field.
 */
package com.evvelin.xcertplay.iap2.catalog;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Iap2Confidence {
   HIGH,
   MEDIUM;

   private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
