/*
 * Gives version-gated access to codec names and buffers, builds a DongleIdentity from a USB
 * device, and reads the connected Wi-Fi network into a PairSetup. Each SDK check reads
 * RealApi.SDK_INT instead of Build directly, so a runtime that claims a higher level than it
 * supports takes the older path. Framework calls that may throw are wrapped so a failure becomes
 * null or a default. current() pairs the live connection info with the matching saved
 * configuration, using unquote and hasBit, to choose an Iap2WirelessSecurity value.
 */
package com.evvelin.xcertplay.compat;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.media.MediaCodec;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evvelin.xcertplay.airplay.PairSetup;
import com.evvelin.xcertplay.orchestration.DongleIdentity;
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity;

import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Objects;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

/**
 * Nullable accessors and small SDK bridges for MediaCodec, UsbDevice and the current Wi-Fi network.
 * Calls that may throw are turned into null results.
 */
public abstract class MediaCodecCompat {

    // Codec name on API 18+ ("unnamed" if it can't be read), otherwise a placeholder with the API level.
    public static String name(MediaCodec codec) {
        // RealApi.SDK_INT never exceeds the claimed level and may be lower, so getName is only
        // called where the runtime's probed level also reaches 18.
        int api = RealApi.SDK_INT;
        if (api >= 18) {
            String codecName;
            try {
                codecName = codec.getName();
            } catch (Throwable e) {
                codecName = null;
            }
            // Both a thrown error and a null name end up as "unnamed".
            return codecName == null ? "unnamed" : codecName;
        }
        // For example, a level of 17 gives "MediaCodec(api17)".
        return "MediaCodec(api" + api + ")";
    }

    // Input buffer at the given index. Before API 21 the buffer is cleared, and an out-of-range index gives null.
    public static ByteBuffer inputBuffer(MediaCodec codec, int index) {
        int api = RealApi.SDK_INT;
        if (api >= 21) {
            return codec.getInputBuffer(index);
        }
        // The legacy array is fetched on each call; getOrNull gives null for a negative index or
        // one past the end instead of throwing.
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer legacyBuffer = (ByteBuffer) ArraysKt.getOrNull(inputBuffers, index);
        if (legacyBuffer != null) {
            // clear() sets position to 0 and limit to capacity, so leftover bounds from an earlier
            // use of this array entry don't shrink the writable region.
            legacyBuffer.clear();
        }
        return legacyBuffer;
    }

    // Output buffer at the given index. Before API 21 the buffer is cleared, and an out-of-range index gives null.
    public static ByteBuffer outputBuffer(MediaCodec codec, int index) {
        int api = RealApi.SDK_INT;
        if (api >= 21) {
            return codec.getOutputBuffer(index);
        }
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        ByteBuffer legacyBuffer = (ByteBuffer) ArraysKt.getOrNull(outputBuffers, index);
        if (legacyBuffer != null) {
            // After clear() the buffer's position and limit no longer mark the valid output, so
            // callers need the offset and size from the codec's buffer info.
            legacyBuffer.clear();
        }
        return legacyBuffer;
    }

    // Identity of a USB dongle. Serial number and product name (API 21+) are trimmed and null when blank or unreadable.
    public static DongleIdentity of(UsbDevice usbDevice) {
        String serialNumber;
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();
        String productName = null;
        // getSerialNumber and getProductName arrive in API 21, so on older levels both fields stay
        // null.
        if (RealApi.SDK_INT >= 21) {
            String rawSerial;
            try {
                // Any throwable, such as a permission error, is treated as an unreadable serial.
                rawSerial = usbDevice.getSerialNumber();
            } catch (Throwable e) {
                rawSerial = null;
            }
            if (rawSerial != null) {
                serialNumber = StringsKt.trim(rawSerial).toString();
                // Trimming first means "  " becomes "" and then null, while " AB12 " is kept as
                // "AB12".
                if (serialNumber != null && serialNumber.length() <= 0) {
                    serialNumber = null;
                }
            } else {
                serialNumber = null;
            }
        } else {
            serialNumber = null;
        }
        if (RealApi.SDK_INT >= 21) {
            String rawProduct;
            try {
                rawProduct = usbDevice.getProductName();
            } catch (Throwable e) {
                rawProduct = null;
            }
            if (rawProduct != null) {
                String trimmed = StringsKt.trim(rawProduct).toString();
                if (trimmed != null && trimmed.length() > 0) {
                    productName = trimmed;
                }
            }
        }
        // Vendor and product ids are always set; the serial number and product name may each be
        // null.
        return new DongleIdentity(serialNumber, vendorId, productId, productName);
    }

    // Describes the currently connected Wi-Fi network, or null when Wi-Fi is off or not connected.
    public static PairSetup current(Context context) {
        Context applicationContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) Api19Kt.systemService(applicationContext, WifiManager.class);
        if (wifiManager != null) {
            Boolean wifiEnabled;
            try {
                wifiEnabled = wifiManager.isWifiEnabled();
            } catch (Throwable e) {
                wifiEnabled = null;
            }
            // Only an explicit false stops here; if isWifiEnabled threw, the null value lets the
            // connection info still be tried.
            if (!Objects.equals(wifiEnabled, Boolean.FALSE)) {
                WifiInfo wifiInfo;
                try {
                    wifiInfo = wifiManager.getConnectionInfo();
                } catch (Throwable e) {
                    wifiInfo = null;
                }
                // A network counts as connected only when the supplicant reached COMPLETED and the
                // network id isn't -1.
                if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && wifiInfo.getNetworkId() != -1) {
                    // getSSID may wrap the name in quotes, and it is unquoted before the checks
                    // below.
                    String ssid = unquote(wifiInfo.getSSID());
                    if (ssid != null) {
                        // A blank name or the framework's unknown-SSID text leaves no usable name,
                        // and the method then returns null.
                        if (StringsKt.isBlank(ssid) || ssid.equals("<unknown ssid>")) {
                            ssid = null;
                        }
                        if (ssid != null) {
                            // Frequency is read only from API 21; a value of 0 or below is stored
                            // as null, while for example 2412 is kept.
                            Integer frequency = RealApi.SDK_INT >= 21 ? Integer.valueOf(wifiInfo.getFrequency()) : null;
                            if (frequency == null || frequency.intValue() <= 0) {
                                frequency = null;
                            }
                            String bssid = wifiInfo.getBSSID();
                            // A null or blank BSSID, or either of these two fixed addresses, is
                            // treated as absent rather than passed on.
                            if (bssid == null || StringsKt.isBlank(bssid) || bssid.equals("00:00:00:00:00:00") || bssid.equals("02:00:00:00:00:00")) {
                                bssid = null;
                            }
                            int networkId = wifiInfo.getNetworkId();
                            Iterable<WifiConfiguration> iterable;
                            try {
                                // A throw or a null list both skip the configuration lookup and
                                // end at the WPA_WPA2 default below.
                                iterable = wifiManager.getConfiguredNetworks();
                            } catch (Throwable e) {
                                iterable = null;
                            }
                            Iap2WirelessSecurity iap2WirelessSecurity = Iap2WirelessSecurity.WPA_WPA2;
                            if (iterable != null) {
                                WifiConfiguration wifiConfiguration = null;
                                for (WifiConfiguration candidate : iterable) {
                                    // The first entry in list order matching either the network id
                                    // or the unquoted SSID wins, so an earlier entry with the same
                                    // SSID is chosen over a later one with the matching id.
                                    if (candidate.networkId == networkId || Objects.equals(unquote(candidate.SSID), ssid)) {
                                        wifiConfiguration = candidate;
                                        break;
                                    }
                                }
                                WifiConfiguration matchedConfiguration = wifiConfiguration;
                                if (matchedConfiguration != null) {
                                    BitSet bitSet = matchedConfiguration.allowedKeyManagement;
                                    // With no key-management bits the security stays WPA_WPA2 and
                                    // is returned as is.
                                    if (bitSet != null) {
                                        // Key management bits: 0 NONE, 1 WPA_PSK, 2 WPA_EAP, 3 IEEE8021X, 4 WPA2_PSK, 8 SAE.
                                        boolean keyMgmtNone = hasBit(bitSet, 0);
                                        boolean wpaPsk = hasBit(bitSet, 1);
                                        boolean wpaEap = hasBit(bitSet, 2);
                                        boolean ieee8021x = hasBit(bitSet, 3);
                                        boolean wpa2Psk = hasBit(bitSet, 4);
                                        boolean sae = hasBit(bitSet, 8);
                                        boolean hasWepKey = false;
                                        String[] wepKeys = matchedConfiguration.wepKeys;
                                        if (wepKeys != null) {
                                            for (String wepKey : wepKeys) {
                                                // Any non-empty WEP key keeps a NONE key-management
                                                // network from being reported as open.
                                                if (wepKey != null && wepKey.length() != 0) {
                                                    hasWepKey = true;
                                                    break;
                                                }
                                            }
                                        }
                                        // Branch order matters: PSK plus SAE gives WPA3_TRANSITION
                                        // before the SAE-only check, EAP together with PSK falls
                                        // through to WPA_WPA2, and NONE with a WEP key matches no
                                        // branch and keeps WPA_WPA2.
                                        if ((wpaEap || ieee8021x) && !wpa2Psk && !wpaPsk && !sae) {
                                            // EAP/802.1X without a PSK or SAE option has no matching security mode.
                                            iap2WirelessSecurity = null;
                                        } else if ((wpa2Psk || wpaPsk) && sae) {
                                            iap2WirelessSecurity = Iap2WirelessSecurity.WPA3_TRANSITION;
                                        } else if (sae) {
                                            iap2WirelessSecurity = Iap2WirelessSecurity.WPA3_ONLY;
                                        } else if (wpa2Psk || wpaPsk) {
                                            iap2WirelessSecurity = Iap2WirelessSecurity.WPA_WPA2;
                                        } else if (keyMgmtNone && !hasWepKey) {
                                            iap2WirelessSecurity = Iap2WirelessSecurity.NONE;
                                        }
                                    }
                                    // The security value here can be null for an EAP-only network.
                                    return new PairSetup(ssid, bssid, frequency, iap2WirelessSecurity);
                                }
                            }
                            // Reached when the configuration list is unavailable or no entry
                            // matched.
                            iap2WirelessSecurity = Iap2WirelessSecurity.WPA_WPA2;
                            return new PairSetup(ssid, bssid, frequency, iap2WirelessSecurity);
                        }
                    }
                }
            }
        }
        // Null covers a missing WifiManager, Wi-Fi explicitly off, no completed connection, and no
        // usable SSID.
        return null;
    }

    // Reads one bit, treating any failure as unset.
    public static final boolean hasBit(BitSet bitSet, int index) {
        // BitSet.get throws for a negative index, which the catch turns into false; an index past
        // the set's size just reads as false.
        try {
            return bitSet.get(index);
        } catch (Throwable e) {
            return false;
        }
    }

    // Android hands out quoted SSIDs. Strips only a matching pair of surrounding double quotes.
    public static String unquote(String value) {
        if (value == null) {
            return null;
        }
        // For example "\"Home\"" gives "Home", while a lone "\"" or "Home\"" is returned
        // unchanged.
        if (value.length() < 2 || StringsKt.first(value) != '\"' || StringsKt.last(value) != '\"') {
            return value;
        }
        String substring = value.substring(1, value.length() - 1);
        return substring;
    }
}
