package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage with no fields. INSTANCE is the value to use.
 */
public final class CarPlayStatus$DiscoveringIphone extends CarPlayStatus {
   @NotNull
   public static final CarPlayStatus$DiscoveringIphone INSTANCE = new CarPlayStatus$DiscoveringIphone();

   @NotNull
   @Override
   public final String toString() {
      return "DiscoveringIphone";
   }

   @Override
   public final int hashCode() {
      return 878854822;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else {
         // Equal by type alone, so extra instances from the public default constructor still equal
         // INSTANCE and hash alike.
         return !(other instanceof CarPlayStatus$DiscoveringIphone) ? false : true;
      }
   }
}
