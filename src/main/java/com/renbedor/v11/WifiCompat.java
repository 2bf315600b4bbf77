/*
 * Describes the current Wi-Fi association as a PairSetup of SSID, BSSID, frequency and security
 * mode. It first asks MediaCodecCompat.current and, only when that yields null on API 31 or later,
 * scans the connectivity service's networks itself, returning a value only when exactly one usable
 * Wi-Fi network is found. usable and ssid hold the validation rules the scan applies to each
 * candidate.
 */
package com.renbedor.v11;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.evvelin.xcertplay.airplay.PairSetup;
import com.evvelin.xcertplay.compat.MediaCodecCompat;
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity;

public final class WifiCompat {
    /**
     * Return the current Wi-Fi network, falling back to the connectivity
     * service on API 31+. Returns null when it is unknown or ambiguous.
     */
    public static PairSetup current(Context context) {
        PairSetup current = MediaCodecCompat.current(context);
        if (current != null || Build.VERSION.SDK_INT < 31) return current;
        try {
            // Any RuntimeException thrown during the scan yields null rather than propagating to
            // the caller.
            return Api31.current(context.getApplicationContext());
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Whether a Wi-Fi association has a known SSID, is completed and has a
     * valid network id and frequency.
     */
    static boolean usable(String ssid, boolean completed,
                           int networkId, int frequency) {
        // All four must hold; e.g. a negative network id or a frequency of 0 rejects the
        // association even when the SSID is valid.
        return ssid(ssid) != null && completed
            && networkId >= 0 && frequency > 0;
    }

    /**
     * Strips surrounding quotes. Android may expose an unavailable SSID as
     * "<unknown ssid>"; that and blank values are treated as absent.
     */
    static String ssid(String raw) {
        if (raw == null) return null;
        // Only a matching pair of quotes is stripped, so a lone leading quote stays; the unknown
        // check runs after stripping, so a quoted <unknown ssid> is rejected too.
        if (raw.length() >= 2 && raw.charAt(0) == '"'
            && raw.charAt(raw.length() - 1) == '"')
            raw = raw.substring(1, raw.length() - 1);
        if (raw.trim().length() == 0
            || "<unknown ssid>".equalsIgnoreCase(raw)) return null;
        return raw;
    }

    static final class Api31 {
        static PairSetup current(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
            if (manager == null) return null;
            PairSetup found = null;
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                LinkProperties properties = manager.getLinkProperties(network);
                // Networks without Wi-Fi transport, any that also carry VPN transport, and ones
                // lacking link properties or an interface name are skipped.
                if (capabilities == null
                    || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN)
                    || properties == null
                    || properties.getInterfaceName() == null) continue;
                TransportInfo transport = capabilities.getTransportInfo();
                // SSID, BSSID, frequency and security are read only from a WifiInfo transport
                // info; any other transport info skips the network.
                if (!(transport instanceof WifiInfo)) continue;
                WifiInfo info = (WifiInfo) transport;
                if (!usable(info.getSSID(),
                    info.getSupplicantState() == SupplicantState.COMPLETED,
                    info.getNetworkId(), info.getFrequency())) continue;
                String ssid = ssid(info.getSSID());
                // More than one usable Wi-Fi network: the answer is ambiguous.
                if (found != null) return null;
                String bssid = info.getBSSID();
                // These two placeholder values are stored as a null BSSID.
                if ("02:00:00:00:00:00".equals(bssid)
                    || "00:00:00:00:00:00".equals(bssid)) bssid = null;
                Iap2WirelessSecurity security = null;
                // Open maps to NONE, PSK to WPA_WPA2 and SAE to WPA3_ONLY; the PairSetup is still
                // built when security stays null.
                switch (info.getCurrentSecurityType()) {
                    case WifiInfo.SECURITY_TYPE_OPEN:
                        security = Iap2WirelessSecurity.NONE;
                        break;
                    case WifiInfo.SECURITY_TYPE_WEP:
                        security = Iap2WirelessSecurity.WEP;
                        break;
                    case WifiInfo.SECURITY_TYPE_PSK:
                        security = Iap2WirelessSecurity.WPA_WPA2;
                        break;
                    case WifiInfo.SECURITY_TYPE_SAE:
                        security = Iap2WirelessSecurity.WPA3_ONLY;
                        break;
                    default:
                        // Other security types have no matching mode.
                        break;
                }
                found = new PairSetup(ssid,
                    bssid, Integer.valueOf(info.getFrequency()), security);
            }
            return found;
        }
    }
}
