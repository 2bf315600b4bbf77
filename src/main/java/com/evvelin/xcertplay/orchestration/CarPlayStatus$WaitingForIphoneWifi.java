package com.evvelin.xcertplay.orchestration;

import kotlin.ExceptionsKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * joinedHotspot has three values: null, true and false are distinct states in both equals and
 * hashCode.
 */
public final class CarPlayStatus$WaitingForIphoneWifi extends CarPlayStatus {
   @Nullable
   public final Boolean joinedHotspot;
   public final boolean noTcp;

   public CarPlayStatus$WaitingForIphoneWifi(@Nullable Boolean joinedHotspot, boolean noTcp) {
      this.joinedHotspot = joinedHotspot;
      this.noTcp = noTcp;
   }

   @NotNull
   @Override
   public final String toString() {
      return "WaitingForIphoneWifi(joinedHotspot=" + joinedHotspot + ", noTcp=" + noTcp + ")";
   }

   @Override
   public final int hashCode() {
      // Null hashes as 0, so it stays apart from Boolean false (1237) and true (1231) in this
      // term.
      var result = joinedHotspot == null ? 0 : joinedHotspot.hashCode();
      // noTcp uses the same 1231/1237 values as Boolean.hashCode.
      result = result * 31 + (noTcp ? 1231 : 1237);
      return result;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CarPlayStatus$WaitingForIphoneWifi)) {
         return false;
      } else {
         CarPlayStatus$WaitingForIphoneWifi wifi = (CarPlayStatus$WaitingForIphoneWifi)other;
         if (!ExceptionsKt.areEqual(joinedHotspot, wifi.joinedHotspot)) {
            return false;
         } else {
            return noTcp == wifi.noTcp;
         }
      }
   }
}
