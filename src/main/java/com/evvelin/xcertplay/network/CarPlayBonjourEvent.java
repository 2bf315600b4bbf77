/*
 * Defines the closed set of events a CarPlay Bonjour lookup can report. Discovery carries a stage
 * plus IPv4 and IPv6 counts, Resolved wraps a CarPlayBonjourEndpoint, and Probed adds to that
 * endpoint the attempt count, a status line and any IOException from probing it. Because the
 * interface is sealed to exactly these three classes, a pattern switch over an event can be
 * exhaustive without a default branch. Each class is an immutable value compared field by field.
 */
package com.evvelin.xcertplay.network;

import java.io.IOException;
import java.util.Objects;

/** CarPlay Bonjour event. */
public sealed interface CarPlayBonjourEvent permits CarPlayBonjourEvent.Discovery, CarPlayBonjourEvent.Resolved, CarPlayBonjourEvent.Probed {

    /** mDNS discovery progress. */
    public static final class Discovery implements CarPlayBonjourEvent {

        public final CarPlayBonjourEvent.Discovery.Stage stage;
        public final int ipv4Count;
        public final int ipv6Count;

        public Discovery(CarPlayBonjourEvent.Discovery.Stage stage, int ipv4Count, int ipv6Count) {
            this.stage = stage;
            this.ipv4Count = ipv4Count;
            this.ipv6Count = ipv6Count;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CarPlayBonjourEvent.Discovery)) {
                return false;
            }
            CarPlayBonjourEvent.Discovery discovery = (CarPlayBonjourEvent.Discovery) o;
            if (stage != discovery.stage) {
                return false;
            }
            if (ipv4Count != discovery.ipv4Count) {
                return false;
            }
            return ipv6Count == discovery.ipv6Count;
        }

        @Override
        public int hashCode() {
            // Enum hashCode is identity-based, so this value stays stable within one process but
            // can differ between runs; the two counts are folded in with multiplier 31.
            return (stage.hashCode() * 31 + ipv4Count) * 31 + ipv6Count;
        }

        @Override
        public String toString() {
            return "Discovery(stage=" + stage + ", ipv4Count=" + ipv4Count + ", ipv6Count=" + ipv6Count + ")";
        }
        /** CarPlay Bonjour discovery stages reported by {@link CarPlayBonjourEvent.Discovery}. */
        public enum Stage {

            ADDED,

            NO_MATCHING_ADDRESS,

            INVALID_PORT
        }

    }

    /** Result of probing a CarPlay endpoint. */
    public static final class Probed implements CarPlayBonjourEvent {
      public final CarPlayBonjourEndpoint endpoint;
      public final int attempts;
      public final String statusLine;
      /**
       * Null when the probe produced no IOException; both statusLine and error may be null in
       * equals and hashCode.
       */
      public final IOException error;

      public Probed(
          CarPlayBonjourEndpoint endpoint, int attempts, String statusLine, IOException error) {
        this.endpoint = endpoint;
        this.attempts = attempts;
        this.statusLine = statusLine;
        this.error = error;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (!(o instanceof CarPlayBonjourEvent.Probed)) {
          return false;
        }
        CarPlayBonjourEvent.Probed probed = (CarPlayBonjourEvent.Probed) o;
        if (!Objects.equals(endpoint, probed.endpoint)) {
          return false;
        }
        if (attempts != probed.attempts) {
          return false;
        }
        if (!Objects.equals(statusLine, probed.statusLine)) {
          return false;
        }
        // IOException does not override equals, so this compares by identity: two Probed events
        // carrying separately thrown exceptions with the same message are unequal.
        return Objects.equals(error, probed.error);
      }

      @Override
      public int hashCode() {
        // endpoint is dereferenced directly, so hashing needs a non-null endpoint, while a null
        // statusLine or error contributes 0.
        int result = (endpoint.hashCode() * 31 + attempts) * 31;
        result = (result + (statusLine == null ? 0 : statusLine.hashCode())) * 31;
        return result + (error != null ? error.hashCode() : 0);
      }

      @Override
      public String toString() {
        return "Probed(endpoint="
            + endpoint
            + ", attempts="
            + attempts
            + ", statusLine="
            + statusLine
            + ", error="
            + error
            + ")";
      }
    }

    /**
     * Wraps a single endpoint; equality and hash delegate entirely to it, so two Resolved events
     * are equal exactly when their endpoints are.
     */
    public static final class Resolved implements CarPlayBonjourEvent {
      public final CarPlayBonjourEndpoint endpoint;

      public Resolved(CarPlayBonjourEndpoint endpoint) {
        this.endpoint = endpoint;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (!(o instanceof CarPlayBonjourEvent.Resolved)) {
          return false;
        }
        CarPlayBonjourEvent.Resolved resolved = (CarPlayBonjourEvent.Resolved) o;
        return Objects.equals(endpoint, resolved.endpoint);
      }

      @Override
      public int hashCode() {
        // Delegates to the endpoint's hash, which needs a non-null endpoint even though equals
        // tolerates null.
        return endpoint.hashCode();
      }

      @Override
      public String toString() {
        return "Resolved(endpoint=" + endpoint + ")";
      }
    }
}
