package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no fields, held in the shared INSTANCE.
 */
public final class CarPlayStatus$WaitingForIphoneTrust extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$WaitingForIphoneTrust INSTANCE = new CarPlayStatus$WaitingForIphoneTrust();

   @NotNull
   @Override
   public final String toString() {
      return "WaitingForIphoneTrust";
   }

   @Override
   public final int hashCode() {
      return -247776993;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Any instance of this type equals INSTANCE, matching the constant hash even if more
         // instances are created.
         return !(other instanceof CarPlayStatus$WaitingForIphoneTrust) ? false : true;
      }
   }
}
