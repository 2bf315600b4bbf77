package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no data. INSTANCE is the shared value.
 */
public final class CarPlayStatus$Pairing extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$Pairing INSTANCE = new CarPlayStatus$Pairing();

   @NotNull
   @Override
   public final String toString() {
      return "Pairing";
   }

   @Override
   public final int hashCode() {
      return 1048855568;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Type-only equality keeps extra instances equal to INSTANCE and in line with the fixed
         // hash.
         return !(other instanceof CarPlayStatus$Pairing) ? false : true;
      }
   }
}
