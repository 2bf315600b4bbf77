package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This stage carries no data, so one shared INSTANCE is enough.
 */
public final class CarPlayStatus$ConnectingBluetooth extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$ConnectingBluetooth INSTANCE = new CarPlayStatus$ConnectingBluetooth();

   @NotNull
   @Override
   public final String toString() {
      return "ConnectingBluetooth";
   }

   @Override
   public final int hashCode() {
      return 49871902;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Any object of this type equals INSTANCE, which keeps equality consistent with the
         // constant returned by hashCode.
         return !(other instanceof CarPlayStatus$ConnectingBluetooth) ? false : true;
      }
   }
}
