/*
 * Exposes one native query, taking an interface name and returning ints, from a library loaded at
 * class initialization.
 */
package com.evvelin.xcertplay.network;

final class LegacyHotspotNative {
   public static final LegacyHotspotNative INSTANCE = new LegacyHotspotNative();

   public final native int[] query(String interfaceName);

   public LegacyHotspotNative() {
   }

   static {
      System.loadLibrary("local_hotspot_radio");
   }
}
