package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no fields. Use INSTANCE.
 */
public final class CarPlayStatus$RunningControl extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$RunningControl INSTANCE = new CarPlayStatus$RunningControl();

   @NotNull
   @Override
   public final String toString() {
      return "RunningControl";
   }

   @Override
   public final int hashCode() {
      return 1204259926;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Every instance of this class compares equal, consistent with the constant returned by
         // hashCode.
         return !(other instanceof CarPlayStatus$RunningControl) ? false : true;
      }
   }
}
