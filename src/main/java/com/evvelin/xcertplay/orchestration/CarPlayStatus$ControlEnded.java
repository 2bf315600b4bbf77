package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no data. Callers share INSTANCE.
 */
public final class CarPlayStatus$ControlEnded extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$ControlEnded INSTANCE = new CarPlayStatus$ControlEnded();

   @NotNull
   @Override
   public final String toString() {
      return "ControlEnded";
   }

   @Override
   public final int hashCode() {
      return -274653419;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Type-only equality matches the fixed hash, so every instance of this class counts as
         // the same value.
         return !(other instanceof CarPlayStatus$ControlEnded) ? false : true;
      }
   }
}
