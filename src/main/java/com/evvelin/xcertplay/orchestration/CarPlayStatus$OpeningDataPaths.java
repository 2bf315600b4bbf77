package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no fields, represented by the shared INSTANCE.
 */
public final class CarPlayStatus$OpeningDataPaths extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$OpeningDataPaths INSTANCE = new CarPlayStatus$OpeningDataPaths();

   @NotNull
   @Override
   public final String toString() {
      return "OpeningDataPaths";
   }

   @Override
   public final int hashCode() {
      return 508757156;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Any instance of this type is equal to any other, which agrees with the constant
         // hashCode.
         return !(other instanceof CarPlayStatus$OpeningDataPaths) ? false : true;
      }
   }
}
