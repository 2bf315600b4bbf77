package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no data. Use the shared INSTANCE.
 */
public final class CarPlayStatus$WaitingForIphone extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$WaitingForIphone INSTANCE = new CarPlayStatus$WaitingForIphone();

   @NotNull
   @Override
   public final String toString() {
      return "WaitingForIphone";
   }

   @Override
   public final int hashCode() {
      return 1265541305;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Equality is by type alone, so extra instances still equal INSTANCE and match its fixed
         // hash.
         return !(other instanceof CarPlayStatus$WaitingForIphone) ? false : true;
      }
   }
}
