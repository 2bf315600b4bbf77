package com.evvelin.xcertplay.network;

import java.util.Objects;

/**
 * Holder of a legacy hotspot radio reading.
 */
public final class LegacyHotspotRadio {
    private LegacyHotspotRadio() {}

    /**
     * Either field may be null. Equality and hashing cover both, and null equals null.
     */
    public static final class Reading {
          public final Integer frequencyMHz;
          public final String error;

          public Reading(Integer frequencyMHz, String error) {
             super();
             this.frequencyMHz = frequencyMHz;
             this.error = error;
          }

          @Override
          public boolean equals(Object other) {
             if (this == other) {
                return true;
             } else if (!(other instanceof LegacyHotspotRadio.Reading)) {
                return false;
             } else {
                LegacyHotspotRadio.Reading reading = (LegacyHotspotRadio.Reading)other;
                if (!Objects.equals(this.frequencyMHz, reading.frequencyMHz)) {
                   return false;
                } else {
                   return Objects.equals(this.error, reading.error);
                }
             }
          }

          @Override
          public int hashCode() {
             int result = this.frequencyMHz == null ? 0 : this.frequencyMHz.hashCode();
             // The 31-multiplier combine uses the same fields as equals, so equal readings hash alike.
             return result * 31 + (this.error == null ? 0 : this.error.hashCode());
          }

          @Override
          public String toString() {
             return "Reading(frequencyMHz=" + this.frequencyMHz + ", error=" + this.error + ")";
          }
       }
}
