package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no data. Use INSTANCE.
 */
public final class CarPlayStatus$MfiReady extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$MfiReady INSTANCE = new CarPlayStatus$MfiReady();

   @NotNull
   @Override
   public final String toString() {
      return "MfiReady";
   }

   @Override
   public final int hashCode() {
      return 1629154635;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Equality is by type alone, so every instance equals INSTANCE, consistent with the fixed
         // hash.
         return !(other instanceof CarPlayStatus$MfiReady) ? false : true;
      }
   }
}
