/*
 * Wire encodings a field spec can declare; constants carry no codes, so reordering them changes
 * ordinal().
 */
package com.evvelin.xcertplay.iap2.catalog;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Iap2WireType {
   VOID,
   U8,
   I8,
   U16,
   I16,
   U32,
   I32,
   U64,
   U16_LIST,
   BYTES,
   STRING,
   STRING_LIST,
   GROUP,
   OPAQUE;

   private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
