package com.evvelin.xcertplay.iap2.catalog;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * $ENTRIES is built from values(), so it follows declaration order.
 */
public enum Iap2Confidence {
   HIGH,
   MEDIUM;

   private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
