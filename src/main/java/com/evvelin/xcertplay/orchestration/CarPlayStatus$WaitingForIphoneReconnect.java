package com.evvelin.xcertplay.orchestration;

import com.evvelin.xcertplay.usbbt.UsbBtReconnectStatus;

import kotlin.ExceptionsKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps a UsbBtReconnectStatus. Equality and hash are delegated entirely to it.
 */
public final class CarPlayStatus$WaitingForIphoneReconnect extends CarPlayStatus {
   @NotNull
   public final UsbBtReconnectStatus reconnect;

   public CarPlayStatus$WaitingForIphoneReconnect(@NotNull UsbBtReconnectStatus reconnect) {
      this.reconnect = reconnect;
   }

   @NotNull
   @Override
   public final String toString() {
      return "WaitingForIphoneReconnect(reconnect=" + reconnect + ")";
   }

   @Override
   public final int hashCode() {
      // Equal stages hash alike only while UsbBtReconnectStatus keeps its own equals and hashCode
      // consistent.
      return reconnect.hashCode();
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CarPlayStatus$WaitingForIphoneReconnect)) {
         return false;
      } else {
         CarPlayStatus$WaitingForIphoneReconnect status = (CarPlayStatus$WaitingForIphoneReconnect)other;
         return ExceptionsKt.areEqual(reconnect, status.reconnect);
      }
   }
}
