package com.evvelin.xcertplay.network;

/** Why the external Wi-Fi backend cannot start. */
public enum ExternalWifiException$Reason {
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
