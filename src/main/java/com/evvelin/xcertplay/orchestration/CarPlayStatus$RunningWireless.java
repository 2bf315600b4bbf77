package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no data, represented by INSTANCE.
 */
public final class CarPlayStatus$RunningWireless extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$RunningWireless INSTANCE = new CarPlayStatus$RunningWireless();

   @NotNull
   @Override
   public final String toString() {
      return "RunningWireless";
   }

   @Override
   public final int hashCode() {
      return -1755758651;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Equality depends only on the type, so any instance equals INSTANCE and hashes to the
         // same constant.
         return !(other instanceof CarPlayStatus$RunningWireless) ? false : true;
      }
   }
}
