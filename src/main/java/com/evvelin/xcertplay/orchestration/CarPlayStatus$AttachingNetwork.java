package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no data. Use the shared INSTANCE instead of building new objects.
 */
public final class CarPlayStatus$AttachingNetwork extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$AttachingNetwork INSTANCE = new CarPlayStatus$AttachingNetwork();

   @NotNull
   @Override
   public final String toString() {
      return "AttachingNetwork";
   }

   @Override
   public final int hashCode() {
      return 2102914985;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Equality checks only the type, so any other instance equals INSTANCE and matches its
         // fixed hash.
         return !(other instanceof CarPlayStatus$AttachingNetwork) ? false : true;
      }
   }
}
