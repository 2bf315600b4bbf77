package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no fields. Compare it with INSTANCE or by type.
 */
public final class CarPlayStatus$ConnectingControl extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$ConnectingControl INSTANCE = new CarPlayStatus$ConnectingControl();

   @NotNull
   @Override
   public final String toString() {
      return "ConnectingControl";
   }

   @Override
   public final int hashCode() {
      return 1047870157;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Equality depends only on the type, so a second instance from the default constructor
         // still equals INSTANCE.
         return !(other instanceof CarPlayStatus$ConnectingControl) ? false : true;
      }
   }
}
