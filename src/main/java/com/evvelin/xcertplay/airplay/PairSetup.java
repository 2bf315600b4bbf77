package com.evvelin.xcertplay.airplay;

import com.evvelin.xcertplay.transport.Iap2WirelessSecurity;

/**
 * The Wi-Fi network the head unit is joined to, as handed to the iPhone: its SSID, BSSID (null
 * when unknown), frequency in MHz (null when unknown) and security (null when no iAP2 mode
 * matches). The field names are the ones its readers use (ExternalWifiManager).
 */
public final class PairSetup {
    public final String identity;                 // SSID
    public final String pairings;                 // BSSID
    public final Integer srp;                     // frequency, MHz
    public final Iap2WirelessSecurity sessionKey; // security

    public PairSetup(String ssid, String bssid, Integer frequency, Iap2WirelessSecurity security) {
        this.identity = ssid;
        this.pairings = bssid;
        this.srp = frequency;
        this.sessionKey = security;
    }

    @Override public final String toString() {
        return "PairSetup(ssid=" + identity + ", bssid=" + pairings + ", frequency=" + srp
                + ", security=" + sessionKey + ")";
    }
}
