package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no data, represented by the shared INSTANCE.
 */
public final class CarPlayStatus$WaitingForReenumeration extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$WaitingForReenumeration INSTANCE = new CarPlayStatus$WaitingForReenumeration();

   @NotNull
   @Override
   public final String toString() {
      return "WaitingForReenumeration";
   }

   @Override
   public final int hashCode() {
      return -1184111200;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Equal by type alone, so an instance from the public default constructor still equals
         // INSTANCE and hashes alike.
         return !(other instanceof CarPlayStatus$WaitingForReenumeration) ? false : true;
      }
   }
}
