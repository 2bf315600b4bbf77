package com.evvelin.xcertplay.orchestration;

import kotlin.ExceptionsKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage for switching hotspot mode. from may be null, to is required, and afterSeconds and
 * evidence go with the switch.
 */
public final class CarPlayStatus$SwitchingWifiLink extends CarPlayStatus {
   @Nullable
   public final WirelessHotspotMode from;
   @NotNull
   public final WirelessHotspotMode to;
   public final long afterSeconds;
   @NotNull
   public final String evidence;

   public CarPlayStatus$SwitchingWifiLink(
      @Nullable WirelessHotspotMode from,
      @NotNull WirelessHotspotMode to,
      long afterSeconds,
      @NotNull String evidence
   ) {
      this.from = from;
      this.to = to;
      this.afterSeconds = afterSeconds;
      this.evidence = evidence;
   }

   @NotNull
   @Override
   public final String toString() {
      return "SwitchingWifiLink(from=" + from + ", to=" + to + ", afterSeconds=" + afterSeconds + ", evidence=" + evidence + ")";
   }

   @Override
   public final int hashCode() {
      // A null from hashes as 0, so it still combines with the other fields.
      var result = from == null ? 0 : from.hashCode();
      result = result * 31 + to.hashCode();
      // Long.hashCode folds the high 32 bits into the low ones. For afterSeconds 5 the term is 5.
      result = result * 31 + java.lang.Long.hashCode(afterSeconds);
      result = result * 31 + evidence.hashCode();
      return result;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CarPlayStatus$SwitchingWifiLink)) {
         return false;
      } else {
         CarPlayStatus$SwitchingWifiLink link = (CarPlayStatus$SwitchingWifiLink)other;
         // Reference comparison also covers null: two links whose from is null are equal on this
         // field.
         if (from != link.from) {
            return false;
         } else if (to != link.to) {
            return false;
         } else if (afterSeconds != link.afterSeconds) {
            return false;
         } else {
            return ExceptionsKt.areEqual(evidence, link.evidence);
         }
      }
   }
}
