package com.evvelin.xcertplay.orchestration;

import kotlin.ExceptionsKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage for moving the Bluetooth route from one WirelessBtRoute to another, with a code and
 * evidence text for the switch.
 */
public final class CarPlayStatus$SwitchingBluetoothRoute extends CarPlayStatus {
   @NotNull
   public final WirelessBtRoute from;
   @NotNull
   public final WirelessBtRoute to;
   @NotNull
   public final String code;
   @NotNull
   public final String evidence;

   public CarPlayStatus$SwitchingBluetoothRoute(
      @NotNull WirelessBtRoute from,
      @NotNull WirelessBtRoute to,
      @NotNull String code,
      @NotNull String evidence
   ) {
      this.from = from;
      this.to = to;
      this.code = code;
      this.evidence = evidence;
   }

   @NotNull
   @Override
   public final String toString() {
      return "SwitchingBluetoothRoute(from=" + from + ", to=" + to + ", code=" + code + ", evidence=" + evidence + ")";
   }

   @Override
   public final int hashCode() {
      var result = from.hashCode();
      result = result * 31 + to.hashCode();
      result = result * 31 + code.hashCode();
      result = result * 31 + evidence.hashCode();
      return result;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CarPlayStatus$SwitchingBluetoothRoute)) {
         return false;
      } else {
         CarPlayStatus$SwitchingBluetoothRoute route = (CarPlayStatus$SwitchingBluetoothRoute)other;
         // Routes are compared by reference, so from and to match only when they are the same
         // instance. Code and evidence are compared by value.
         if (from != route.from) {
            return false;
         } else if (to != route.to) {
            return false;
         } else if (!ExceptionsKt.areEqual(code, route.code)) {
            return false;
         } else {
            return ExceptionsKt.areEqual(evidence, route.evidence);
         }
      }
   }
}
