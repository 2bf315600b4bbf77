package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no data, held in the single shared INSTANCE.
 */
public final class CarPlayStatus$RequestingMfiPermission extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$RequestingMfiPermission INSTANCE = new CarPlayStatus$RequestingMfiPermission();

   @NotNull
   @Override
   public final String toString() {
      return "RequestingMfiPermission";
   }

   @Override
   public final int hashCode() {
      return -1671484172;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Equal by type alone. This matches the fixed hash even if the public default constructor
         // makes more instances.
         return !(other instanceof CarPlayStatus$RequestingMfiPermission) ? false : true;
      }
   }
}
