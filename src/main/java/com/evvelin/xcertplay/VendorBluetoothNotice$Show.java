package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Display choices: dialog, toast, or nothing.
 */
public enum VendorBluetoothNotice$Show {
   DIALOG,
   TOAST,
   NOTHING;

   private static final EnumEntries $ENTRIES = new EnumEntriesList(values());

   VendorBluetoothNotice$Show() {
   }
}
