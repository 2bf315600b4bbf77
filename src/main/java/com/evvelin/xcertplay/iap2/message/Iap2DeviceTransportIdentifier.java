/*
 * Holds two optional transport identifiers, a Bluetooth address string and a USB transport string,
 * either of which may be null. The constructor stores them as given without checking format, and
 * equality and hashing compare them as plain strings.
 */
package com.evvelin.xcertplay.iap2.message;

import java.util.Objects;

public final class Iap2DeviceTransportIdentifier {

   public final String bluetoothMac;
   public final String usbTransportIdentifier;

   public Iap2DeviceTransportIdentifier(String bluetoothMac, String usbTransportIdentifier) {
      this.bluetoothMac = bluetoothMac;
      this.usbTransportIdentifier = usbTransportIdentifier;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof Iap2DeviceTransportIdentifier)) {
         return false;
      }
      Iap2DeviceTransportIdentifier identifier = (Iap2DeviceTransportIdentifier) obj;
      // String.equals is case-sensitive, so the same address written in upper and lower case makes
      // two identifiers unequal.
      if (!Objects.equals(this.bluetoothMac, identifier.bluetoothMac)) {
         return false;
      }
      return Objects.equals(this.usbTransportIdentifier, identifier.usbTransportIdentifier);
   }

   @Override
   public final int hashCode() {
      String bluetoothMac = this.bluetoothMac;
      // Null contributes 0; with both strings null the hash is 0.
      int result = (bluetoothMac == null ? 0 : bluetoothMac.hashCode()) * 31;
      String usbTransportIdentifier = this.usbTransportIdentifier;
      return result + (usbTransportIdentifier != null ? usbTransportIdentifier.hashCode() : 0);
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder("Iap2DeviceTransportIdentifier(bluetoothMac=");
      sb.append(this.bluetoothMac);
      sb.append(", usbTransportIdentifier=");
      sb.append(this.usbTransportIdentifier);
      sb.append(")");
      return sb.toString();
   }
}
