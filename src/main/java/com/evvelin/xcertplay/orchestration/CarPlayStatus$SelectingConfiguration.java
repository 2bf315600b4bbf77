package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no fields. Share INSTANCE instead of constructing new objects.
 */
public final class CarPlayStatus$SelectingConfiguration extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$SelectingConfiguration INSTANCE = new CarPlayStatus$SelectingConfiguration();

   @NotNull
   @Override
   public final String toString() {
      return "SelectingConfiguration";
   }

   @Override
   public final int hashCode() {
      return 2001124072;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Type-only equality keeps any extra instance equal to INSTANCE, which agrees with the
         // single fixed hash value.
         return !(other instanceof CarPlayStatus$SelectingConfiguration) ? false : true;
      }
   }
}
