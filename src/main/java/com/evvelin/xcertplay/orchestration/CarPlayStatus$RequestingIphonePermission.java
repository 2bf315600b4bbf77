package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no fields. Callers should use INSTANCE.
 */
public final class CarPlayStatus$RequestingIphonePermission extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$RequestingIphonePermission INSTANCE = new CarPlayStatus$RequestingIphonePermission();

   @NotNull
   @Override
   public final String toString() {
      return "RequestingIphonePermission";
   }

   @Override
   public final int hashCode() {
      return 925813023;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Equality checks only the type, so a separately constructed instance still equals
         // INSTANCE and shares its hash.
         return !(other instanceof CarPlayStatus$RequestingIphonePermission) ? false : true;
      }
   }
}
