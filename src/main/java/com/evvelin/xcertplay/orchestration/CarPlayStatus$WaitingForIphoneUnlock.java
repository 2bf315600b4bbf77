package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no data. Callers should use INSTANCE.
 */
public final class CarPlayStatus$WaitingForIphoneUnlock extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$WaitingForIphoneUnlock INSTANCE = new CarPlayStatus$WaitingForIphoneUnlock();

   @NotNull
   @Override
   public final String toString() {
      return "WaitingForIphoneUnlock";
   }

   @Override
   public final int hashCode() {
      return 933510493;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Type-only equality keeps every instance equal to every other, in line with the single
         // fixed hashCode value.
         return !(other instanceof CarPlayStatus$WaitingForIphoneUnlock) ? false : true;
      }
   }
}
