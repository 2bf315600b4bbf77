/*
 * Three-valued direction tag that Iap2Endpoint requires non-null and compares by identity in
 * equals.
 */
package com.evvelin.xcertplay.iap2.catalog;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Iap2Direction {
   IPHONE_TO_ACCESSORY,
   ACCESSORY_TO_IPHONE,
   BIDIRECTIONAL;

   private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
