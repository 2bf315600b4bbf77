package com.evvelin.xcertplay.network;

import java.util.Set;
import java.util.Objects;

/**
 * Holder of the local-only hotspot interface candidates.
 */
public final class LocalOnlyHotspotInterfacePolicy {
    private LocalOnlyHotspotInterfacePolicy() {}

    /**
     * Equal when name, address set and bssid all match. Set equality ignores order. bssid may be null,
     * but name and ipv4 are hashed directly.
     */
    public static final class Candidate {
          public final String name;
          public final Set<String> ipv4;
          public final String bssid;

          /**
           * The arguments come in the order ipv4, name, bssid, which differs from the field order.
           */
          public Candidate(Set<String> ipv4, String name, String bssid) {
             super();
             this.name = name;
             this.ipv4 = ipv4;
             this.bssid = bssid;
          }

          @Override
          public boolean equals(Object other) {
             if (this == other) {
                return true;
             } else if (!(other instanceof LocalOnlyHotspotInterfacePolicy.Candidate)) {
                return false;
             } else {
                LocalOnlyHotspotInterfacePolicy.Candidate candidate = (LocalOnlyHotspotInterfacePolicy.Candidate)other;
                if (!Objects.equals(this.name, candidate.name)) {
                   return false;
                } else if (!Objects.equals(this.ipv4, candidate.ipv4)) {
                   return false;
                } else {
                   return Objects.equals(this.bssid, candidate.bssid);
                }
             }
          }

          @Override
          public int hashCode() {
             int result = this.name.hashCode();
             result = result * 31 + this.ipv4.hashCode();
             return result * 31 + (this.bssid == null ? 0 : this.bssid.hashCode());
          }

          @Override
          public String toString() {
             return "Candidate(name=" + this.name + ", ipv4=" + this.ipv4 + ", bssid=" + this.bssid + ")";
          }
       }
}
