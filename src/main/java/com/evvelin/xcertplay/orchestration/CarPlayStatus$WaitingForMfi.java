package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no data. Use INSTANCE.
 */
public final class CarPlayStatus$WaitingForMfi extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$WaitingForMfi INSTANCE = new CarPlayStatus$WaitingForMfi();

   @NotNull
   @Override
   public final String toString() {
      return "WaitingForMfi";
   }

   @Override
   public final int hashCode() {
      return -1382976420;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Equality checks only the type, so every instance equals INSTANCE, consistent with the
         // fixed hash.
         return !(other instanceof CarPlayStatus$WaitingForMfi) ? false : true;
      }
   }
}
