package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no fields. Callers use INSTANCE.
 */
public final class CarPlayStatus$WirelessActive extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$WirelessActive INSTANCE = new CarPlayStatus$WirelessActive();

   @NotNull
   @Override
   public final String toString() {
      return "WirelessActive";
   }

   @Override
   public final int hashCode() {
      return -2033709572;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Type-only equality keeps every instance equal to INSTANCE, consistent with the single
         // constant hash.
         return !(other instanceof CarPlayStatus$WirelessActive) ? false : true;
      }
   }
}
