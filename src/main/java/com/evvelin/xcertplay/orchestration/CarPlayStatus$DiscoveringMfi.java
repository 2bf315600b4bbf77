package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no data, held in the shared INSTANCE.
 */
public final class CarPlayStatus$DiscoveringMfi extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$DiscoveringMfi INSTANCE = new CarPlayStatus$DiscoveringMfi();

   @NotNull
   @Override
   public final String toString() {
      return "DiscoveringMfi";
   }

   @Override
   public final int hashCode() {
      return -1203641969;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Any instance of this type compares equal, which matches the single constant hash value
         // above.
         return !(other instanceof CarPlayStatus$DiscoveringMfi) ? false : true;
      }
   }
}
