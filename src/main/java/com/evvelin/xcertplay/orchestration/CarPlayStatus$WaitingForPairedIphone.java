package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no fields. Share INSTANCE instead of building new objects.
 */
public final class CarPlayStatus$WaitingForPairedIphone extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$WaitingForPairedIphone INSTANCE = new CarPlayStatus$WaitingForPairedIphone();

   @NotNull
   @Override
   public final String toString() {
      return "WaitingForPairedIphone";
   }

   @Override
   public final int hashCode() {
      return 1962897426;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Any object of this type compares equal, which matches the constant hash even if more
         // instances exist.
         return !(other instanceof CarPlayStatus$WaitingForPairedIphone) ? false : true;
      }
   }
}
