package com.evvelin.xcertplay.orchestration;

import kotlin.ExceptionsKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports the hotspot that is up: SSID, band, channel, BSSID, address and backend name.
 */
public final class CarPlayStatus$HotspotReady extends CarPlayStatus {
   @NotNull
   public final String ssid;
   @NotNull
   public final String band;
   public final int channel;
   public final String bssid;
   @NotNull
   public final String address;
   @NotNull
   public final String backend;

   /**
    * Values are stored exactly as given. No range check on channel or format check on any string
    * happens here.
    */
   public CarPlayStatus$HotspotReady(@NotNull String ssid, @NotNull String band, int channel, String bssid, @NotNull String address, @NotNull String backend) {
      this.ssid = ssid;
      this.band = band;
      this.channel = channel;
      this.bssid = bssid;
      this.address = address;
      this.backend = backend;
   }

   @NotNull
   @Override
   public final String toString() {
      return "HotspotReady(ssid=" + ssid + ", band=" + band + ", channel=" + channel + ", bssid=" + bssid + ", address=" + address + ", backend=" + backend + ")";
   }

   @Override
   public final int hashCode() {
      // A 31-multiplier hash over all six fields in declaration order. The same fields are
      // compared in equals, so equal snapshots hash alike.
      var result = ssid.hashCode();
      result = result * 31 + band.hashCode();
      result = result * 31 + channel;
      result = result * 31 + bssid.hashCode();
      result = result * 31 + address.hashCode();
      result = result * 31 + backend.hashCode();
      return result;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CarPlayStatus$HotspotReady)) {
         return false;
      } else {
         // Fields are compared in order and the check stops at the first difference. Two snapshots
         // are equal only if every field matches, including the numeric channel.
         CarPlayStatus$HotspotReady ready = (CarPlayStatus$HotspotReady)other;
         if (!ExceptionsKt.areEqual(ssid, ready.ssid)) {
            return false;
         } else if (!ExceptionsKt.areEqual(band, ready.band)) {
            return false;
         } else if (channel != ready.channel) {
            return false;
         } else if (!ExceptionsKt.areEqual(bssid, ready.bssid)) {
            return false;
         } else if (!ExceptionsKt.areEqual(address, ready.address)) {
            return false;
         } else {
            return ExceptionsKt.areEqual(backend, ready.backend);
         }
      }
   }
}
