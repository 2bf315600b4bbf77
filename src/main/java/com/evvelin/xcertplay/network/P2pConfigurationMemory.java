package com.evvelin.xcertplay.network;

import java.util.Objects;

/**
 * Holder of a remembered Wi-Fi P2P configuration record.
 */
public final class P2pConfigurationMemory {
    private P2pConfigurationMemory() {}

    /**
     * Equal when the encoded text, request and station frequency all match. stationMHz may be null,
     * and request equality depends on P2pCreationRequest.equals.
     */
    public static final class Record {
          public final String encoded;
          public final P2pCreationRequest request;
          public final Integer stationMHz;

          public Record(String encoded, P2pCreationRequest request, Integer stationMHz) {
             super();
             this.encoded = encoded;
             this.request = request;
             this.stationMHz = stationMHz;
          }

          @Override
          public boolean equals(Object other) {
             if (this == other) {
                return true;
             } else if (!(other instanceof P2pConfigurationMemory.Record)) {
                return false;
             } else {
                P2pConfigurationMemory.Record record = (P2pConfigurationMemory.Record)other;
                if (!Objects.equals(this.encoded, record.encoded)) {
                   return false;
                } else if (!Objects.equals(this.request, record.request)) {
                   return false;
                } else {
                   return Objects.equals(this.stationMHz, record.stationMHz);
                }
             }
          }

          @Override
          public int hashCode() {
             // Hashes the same three fields as equals. Only stationMHz is null-guarded.
             int result = this.encoded.hashCode();
             result = result * 31 + this.request.hashCode();
             return result * 31 + (this.stationMHz == null ? 0 : this.stationMHz.hashCode());
          }

          @Override
          public String toString() {
             return "Record(encoded=" + this.encoded + ", request=" + this.request + ", stationMHz=" + this.stationMHz + ")";
          }
       }
}
