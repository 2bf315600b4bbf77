/*
 * Validated value record for a wireless session: network name, passphrase, channel, a list of IP
 * addresses and a numeric security type. The constructor first rejects nulls, stores every field,
 * then checks the values in a fixed order and throws IllegalArgumentException on the first
 * failure, so any instance that exists has passed all checks.
 */
package com.evvelin.xcertplay.iap2.message;

import java.util.List;

import java.util.Objects;
import kotlin.text.StringsKt;

public final class Iap2WirelessSessionParameters {
   public final int channel;
   public final List ipAddresses;
   public final String passphrase;
   public final int securityType;
   public final String ssid;

   public Iap2WirelessSessionParameters(String ssid, String passphrase, int channel, List ipAddresses, int securityType) {
      Objects.requireNonNull(ssid, "ssid");
      Objects.requireNonNull(passphrase, "passphrase");
      Objects.requireNonNull(ipAddresses, "ipAddresses");
      this.ssid = ssid;
      this.passphrase = passphrase;
      this.channel = channel;
      this.ipAddresses = ipAddresses;
      this.securityType = securityType;
      // Blank means empty or whitespace only, so an SSID of three spaces fails here.
      if (StringsKt.isBlank(ssid)) {
         throw new IllegalArgumentException("wireless SSID must not be blank");
      } else if (securityType != 0 && StringsKt.isBlank(passphrase)) {
         throw new IllegalArgumentException("wireless passphrase must not be blank");
      } else if (channel < 0 || channel >= 256) {
         throw new IllegalArgumentException("wireless channel must be in 0..255");
      } else if (ipAddresses.isEmpty()) {
         throw new IllegalArgumentException("wireless IP address list must not be empty");
      } else if (securityType < 0 || securityType >= 256) {
         throw new IllegalArgumentException("wireless security type must be in 0..255");
      }
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof Iap2WirelessSessionParameters)) {
         return false;
      }
      Iap2WirelessSessionParameters parameters = (Iap2WirelessSessionParameters) obj;
      if (!Objects.equals(this.ssid, parameters.ssid)) {
         return false;
      }
      if (!Objects.equals(this.passphrase, parameters.passphrase)) {
         return false;
      }
      if (this.channel != parameters.channel) {
         return false;
      }
      if (!Objects.equals(this.ipAddresses, parameters.ipAddresses)) {
         return false;
      }
      return this.securityType == parameters.securityType;
   }

   @Override
   public final int hashCode() {
      // Equivalent to folding ssid, passphrase, channel, ipAddresses and securityType with
      // multiplier 31 in that order.
      return ((this.ipAddresses.hashCode() + ((((this.passphrase.hashCode() + this.ssid.hashCode() * 31) * 31) + this.channel) * 31)) * 31) + this.securityType;
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder("Iap2WirelessSessionParameters(ssid=");
      sb.append(this.ssid);
      sb.append(", passphrase=");
      sb.append(this.passphrase);
      sb.append(", channel=");
      sb.append(this.channel);
      sb.append(", ipAddresses=");
      sb.append(this.ipAddresses);
      sb.append(", securityType=");
      sb.append(this.securityType);
      sb.append(")");
      return sb.toString();
   }
}
