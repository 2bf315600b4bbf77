package com.evvelin.xcertplay.orchestration;

import kotlin.ExceptionsKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A failure stage that carries a message and a flag for whether a Wi-Fi reset is required.
 */
public final class CarPlayStatus$Failed extends CarPlayStatus {
   @NotNull
   public final String message;
   public final boolean wifiResetRequired;

   /**
    * The one-argument form always leaves wifiResetRequired false.
    */
   public CarPlayStatus$Failed(@NotNull String message) {
      this.message = message;
      this.wifiResetRequired = false;
   }

   public CarPlayStatus$Failed(@NotNull String message, boolean wifiResetRequired) {
      this.message = message;
      this.wifiResetRequired = wifiResetRequired;
   }

   @NotNull
   @Override
   public final String toString() {
      return "Failed(message=" + message + ", wifiResetRequired=" + wifiResetRequired + ")";
   }

   @Override
   public final int hashCode() {
      var result = message.hashCode();
      // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so the flag adds
      // the same term a boxed Boolean would.
      result = result * 31 + (wifiResetRequired ? 1231 : 1237);
      return result;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CarPlayStatus$Failed)) {
         return false;
      } else {
         CarPlayStatus$Failed failed = (CarPlayStatus$Failed)other;
         if (!ExceptionsKt.areEqual(message, failed.message)) {
            return false;
         } else {
            return wifiResetRequired == failed.wifiResetRequired;
         }
      }
   }
}
