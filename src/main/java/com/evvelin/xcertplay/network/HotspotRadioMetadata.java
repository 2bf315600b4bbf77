/*
 * Reads best-effort Wi-Fi frequency data for a hotspot. read first takes the connected network's
 * frequency from connection info on API 21 and later, but only when its SSID matches. It then
 * searches the latest scan results for an entry with the same SSID and target BSSID. Every lookup
 * failure is caught and folded into one diagnostic string, joined with " | ", so callers always
 * get an object back. Static helpers turn throwables into one-line texts and map credential
 * validation messages to localized advice.
 */
package com.evvelin.xcertplay.network;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;
import java.util.Locale;

/**
 * Best-effort radio metadata for a hotspot connection; lookup failures end up in
 * {@link #diagnostic} instead of being thrown.
 */
public final class HotspotRadioMetadata {
    /**
     * The connected network's frequency, or null before API 21, on an SSID mismatch, when the
     * value is not positive, or when the lookup failed.
     */
    public final Integer connectionFrequency;
    /**
     * Null when no BSSID target was given, when no scan result matches exactly, or when scanning
     * failed.
     */
    public final Integer scanFrequency;
    /**
     * Null only when every lookup that was attempted succeeded.
     */
    public final String diagnostic;

    private HotspotRadioMetadata(Integer connectionFrequency, Integer scanFrequency,
                                 String diagnostic) {
        this.connectionFrequency = connectionFrequency;
        this.scanFrequency = scanFrequency;
        this.diagnostic = diagnostic;
    }

    public static HotspotRadioMetadata read(WifiManager wifiManager, int sdkInt,
                                            String ssid, String scanTargetBssid) {
        Integer connectionFrequency = null;
        String diagnostic = null;
        // Before Lollipop this path is skipped entirely, leaving connectionFrequency null with no
        // diagnostic.
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                connectionFrequency = Api21.frequency(wifiManager, ssid);
            } catch (RuntimeException | LinkageError throwable) {
                // LinkageError is caught too, so a framework method that is not present becomes a
                // diagnostic instead of a crash.
                diagnostic = failure("radio/connectionInfo", throwable);
            }
        }

        Integer scanFrequency = null;
        // Without a non-empty target BSSID the scan lookup is skipped and adds no diagnostic.
        if (scanTargetBssid != null && !scanTargetBssid.isEmpty()) {
            try {
                List<ScanResult> results = wifiManager.getScanResults();
                // A null list is recorded after any connection-info failure instead of replacing
                // it.
                if (results == null) {
                    diagnostic = diagnostic == null
                            ? "Manual hotspot radio scanResults=null"
                            : diagnostic + " | "
                            + "Manual hotspot radio scanResults=null";
                } else scanFrequency = scanFrequency(
                        results, ssid, scanTargetBssid);
            } catch (RuntimeException | LinkageError throwable) {
                diagnostic = diagnostic == null
                        ? failure("radio/scanResults", throwable)
                        : diagnostic + " | "
                        + failure("radio/scanResults", throwable);
            }
        }
        return new HotspotRadioMetadata(connectionFrequency, scanFrequency, diagnostic);
    }

    /**
     * Exact SSID + BSSID only.
     */
    static Integer scanFrequency(List<ScanResult> results, String ssid,
                                 String scanTargetBssid) {
        if (results == null || ssid == null || scanTargetBssid == null
                || scanTargetBssid.isEmpty()) return null;
        for (ScanResult result : results) {
            // The first match wins. The SSID must be equal with case, the BSSID may differ in
            // case, and entries whose frequency is not positive are skipped.
            if (result != null && result.frequency > 0
                    && ssid.equals(result.SSID)
                    && scanTargetBssid.equalsIgnoreCase(result.BSSID)) {
                return result.frequency;
            }
        }
        return null;
    }

    /** Full class name of the throwable plus its top three stack frames. */
    public static String failure(String operation, Throwable throwable) {
        StringBuilder text = new StringBuilder("Hotspot ")
                .append(operation)
                .append(" unavailable: ")
                .append(throwable.getClass().getName());
        StackTraceElement[] stack = throwable.getStackTrace();
        // At most three frames are added, for example "Hotspot radio/scanResults unavailable:
        // java.lang.SecurityException at A.b:12 < C.d:40". An empty stack leaves just the prefix
        // and class name.
        for (int i = 0; i < Math.min(3, stack.length); i++) {
            StackTraceElement frame = stack[i];
            text.append(i == 0 ? " at " : " < ")
                    .append(frame.getClassName())
                    .append('.')
                    .append(frame.getMethodName())
                    .append(':')
                    .append(frame.getLineNumber());
        }
        return text.toString();
    }

    /** Describes the deepest runtime or linkage failure among the first five causes, or null. */
    public static String startupFailure(Enum<?> stage, Throwable failure) {
        Throwable root = null;
        Throwable cursor = failure;
        // The loop covers the failure itself plus up to four causes. Each runtime or linkage
        // throwable it finds overwrites root, so the deepest one is reported. If none qualifies,
        // the method returns null.
        for (int depth = 0; cursor != null
                && depth < 5; depth++, cursor = cursor.getCause()) {
            if (cursor instanceof RuntimeException
                    || cursor instanceof LinkageError) root = cursor;
        }
        return root != null ? failure("startup/" + stage.name(), root) : null;
    }

    /**
     * Maps a credential validation message to localized advice; other messages get the fallback.
     */
    static String credentialAdvice(String message, String fallback) {
        // Chinese text is chosen only when the default locale's language is "zh" at call time.
        // message must be non-null.
        boolean zh = "zh".equals(Locale.getDefault().getLanguage());
        // Matching is by substring, so the validation text still maps when it sits inside a longer
        // exception message. SSID problems are checked before passphrase problems.
        if (message.contains("Missing hotspot name (SSID); check the system hotspot settings")
                || message.contains("ssid must not be blank")
                || message.contains("ssid must not contain U+0000")) {
            return zh
                    ? "请在车机系统中设置有效的热点名称，并在 CarUp 的手动热点设置中填入同一名称，然后重连。"
                    : "Set a valid hotspot name in the car settings, enter the same name in CarUp's manual hotspot settings and reconnect.";
        }
        if (message.contains("Manual hotspot is secured but no passphrase was provided")
                || message.contains("passphrase is required for secured manual hotspots")
                || message.contains("passphrase must be empty or between 8 and 63 characters")
                || message.contains("passphrase must not contain U+0000")) {
            return zh
                    ? "请确认车机热点的加密方式和密码，在 CarUp 手动热点设置中填入匹配的密码后重连。"
                    : "Check the hotspot security and password in the car settings, enter the matching password in CarUp and reconnect.";
        }
        if (message.contains("passphrase must be empty for open manual hotspots")) {
            return zh
                    ? "当前选择的是开放热点。请在 CarUp 清空热点密码，或选择与车机一致的加密方式，然后重连。"
                    : "Open hotspots need an empty password. Clear it in CarUp or select the car's security mode and reconnect.";
        }
        return fallback;
    }

    private static class Api21 {
        static Integer frequency(WifiManager wifiManager, String ssid) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info == null || ssid == null) return null;
            String connected = info.getSSID();
            if (connected == null) return null;
            // WifiInfo normally reports the SSID inside double quotes. One outer pair is stripped
            // so it can be compared with the plain SSID. A string shorter than two characters is
            // left unchanged.
            if (connected.length() >= 2
                    && connected.charAt(0) == '"'
                    && connected.charAt(connected.length() - 1) == '"') {
                connected = connected.substring(1, connected.length() - 1);
            }
            if (!ssid.equals(connected)) return null;
            int frequency = info.getFrequency();
            return frequency > 0 ? frequency : null;
        }
    }
}
