package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no data. INSTANCE is the shared value.
 */
public final class CarPlayStatus$StartingHotspot extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$StartingHotspot INSTANCE = new CarPlayStatus$StartingHotspot();

   @NotNull
   @Override
   public final String toString() {
      return "StartingHotspot";
   }

   @Override
   public final int hashCode() {
      return 1742142391;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Any object of this type equals any other, which keeps equals consistent with the
         // constant hash above.
         return !(other instanceof CarPlayStatus$StartingHotspot) ? false : true;
      }
   }
}
