package com.evvelin.xcertplay.network;

import java.io.IOException;

/**
 * Thrown when the external Wi-Fi backend refuses to start; {@link #reason} says why and the
 * message is shown to the user.
 */
public final class ExternalWifiException extends IOException {
    public final Reason reason;

    public ExternalWifiException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    /** Why the external Wi-Fi backend cannot start. */
    public enum Reason {
      /**
       * Each reason is thrown together with a user-facing message when start refuses to proceed.
       */
      HOTSPOT_ON,
      WIFI_OFF,
      NOT_CONNECTED,
      PASSWORD_NEEDED,
      ENTERPRISE,
      CHANNEL_UNKNOWN,
      NO_LINK_LOCAL,
    }
}
