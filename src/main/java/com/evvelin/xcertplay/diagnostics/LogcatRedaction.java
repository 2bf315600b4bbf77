/*
 * Scrubs sensitive values from log lines with a fixed chain of regular expressions, covering
 * network names and passwords, device names, key material, hardware addresses, byte dumps, long
 * hex identifiers and IP addresses. The patterns are compiled through a shared health tracker, and
 * mask uses field masking only while that tracker, fed by a self-test over built-in samples,
 * reports no reason. Otherwise, or if masking throws, mask covers the whole line instead.
 */
package com.evvelin.xcertplay.diagnostics;

import com.evvelin.xcertplay.compat.RedactorHealth;
import com.evvelin.xcertplay.compat.SafeRegex;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.collections.ArraysKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class LogcatRedaction {

    public static final LogcatRedaction INSTANCE = new LogcatRedaction();
    public static final RedactorHealth health = new RedactorHealth("LogcatRedaction");

    public static final Regex credentialValue;
    public static final Regex nameValue;
    public static final Regex secretValue;
    public static final Regex mac;
    public static final Regex bareMac;
    public static final Regex byteDump;
    public static final Regex identifier;
    public static final Regex ipv4;
    public static final Regex ipv6;
    /**
     * Each entry is a sample line followed, after the last '|', by a fragment that its masked form
     * must not contain.
     */
    public static final List selfTestSamples;

    /**
     * Returns null when field masking may be used; mask treats any other result as degraded.
     */
    public static String degradedReason() {
        return health.reason(LogcatRedaction::selfTest);
    }

    private static String selfTest() {
        for (Object sample : selfTestSamples) {
            String line = StringsKt.substringBeforeLast((String) sample, '|', (String) sample);
            String field = StringsKt.substringAfterLast((String) sample, '|', (String) sample);
            if (StringsKt.contains(maskFields(line), field, true)) {
                return "\"" + field + "\" survived";
            }
        }
        return null;
    }

    /** The replacement of a keyed match (ids 21-25 of the app's match-result functions). */
    private static Function1<MatchResult, CharSequence> replacement(int classId) {
        return result -> {
            List<String> g = result.getGroupValues();
            switch (classId) {
                case 21:
                case 22:
                    // Keeps the key and separator, so "ssid=FaSelfTestNet" becomes
                    // "ssid=<redacted>".
                    return g.get(1) + g.get(2) + "<redacted>";
                case 23:
                    // The secret groups are quote, key, separator and value; the quote is written
                    // again after the key, so a quoted key like "token": "abc" becomes "token":
                    // <redacted> and a bare key stays bare.
                    return g.get(1) + g.get(2) + g.get(1) + g.get(3) + "<redacted>";
                case 24:
                    return g.get(1) + g.get(2) + "<mac>";
                default:
                    // Used for IPv6 matches: a bare "::" of two characters is left as is, and
                    // anything longer becomes "<ip>".
                    return result.getValue().length() < 3 || result.getValue().equals("::") ? result.getValue() : "<ip>";
            }
        };
    }

    public static String mask(String line) {
        // Fall back to masking the whole line when the patterns are unhealthy or masking fails.
        if (degradedReason() == null) {
            try {
                return maskFields(line);
            } catch (Throwable th) {
                Regex regex = SafeRegex.NEVER;
            }
        }
        return SafeRegex.maskWholeLine(line);
    }

    /**
     * Calls run innermost first: the credential, name and secret key/value rules, then byte dumps,
     * MACs, keyed 12-digit MACs, long hex runs, IPv4 and IPv6. A whole quoted or multi-word value
     * is therefore replaced before the token rules could hit parts of it.
     */
    public static String maskFields(String line) {
        return ipv6.replace(ipv4.replace(identifier.replace(bareMac.replace(mac.replace(byteDump.replace(secretValue.replace(nameValue.replace(credentialValue.replace(line, replacement(21)), replacement(22)), replacement(23)), "[bytes]"), "<mac>"), replacement(24)), "<id>"), "<ip>"), replacement(25));
    }

    static {
        credentialValue = health.compile("(?i)\\b(ssid|pass(?:word|phrase)?)(\\s*[=:]\\s*)(\"(?:\\\\.|[^\"\\\\])*\"|'[^']*'|\\S+)");
        // An unquoted name runs lazily until ", ", "}", the next key= or key: or the line end, so
        // a two-word name is redacted whole.
        nameValue = health.compile("(?i)\\b(x-apple-client-name|x-apple-device-name|device info name|device ?name|display ?name|remote ?name|bt ?name|bluetooth ?name|friendly ?name|phone ?name)(\\s*[=:]\\s*)(\"(?:\\\\.|[^\"\\\\])*\"|'[^']*'|.+?(?=,\\s|\\}|\\s+[\\w-]+[=:]|$))");
        // The optional quote before the key must recur after it; a key is any word ending in
        // private key, secret, seed or token, or pair record.
        secretValue = health.compile("(?i)(?<![A-Za-z0-9_-])([\"']?)([\\w-]*?(?:private[\\s_-]?key|secret|seed|token)|pair[\\s_-]?record)\\1(\\s*[=:]\\s*)(\"(?:\\\\.|[^\"\\\\])*\"|'[^']*'|[^\\s,;\\}]+)");
        mac = health.compile("(?i)(?<![0-9a-f])(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}(?![0-9a-f])");
        bareMac = health.compile("(?i)\\b(bd_?addr(?:ess)?|addr(?:ess)?|mac|bd|bssid)(\\s*[=:]\\s*|\\s+)([0-9a-f]{12})(?![0-9a-z])");
        byteDump = health.compile("(?i)\\[(?:[0-9a-f]{2}[ ,]+){5,}[0-9a-f]{2}\\]");
        identifier = health.compile("(?i)(?<![0-9a-z])[0-9a-f]{24,}(?![0-9a-z])");
        // Octets are not range-checked, so any dotted quad of one-to-three digit numbers matches.
        ipv4 = health.compile("(?<![0-9A-Za-z.])(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?![0-9])");
        // Matches the full eight-group form or any form containing "::", plus an optional zone
        // suffix such as %wlan0.
        ipv6 = health.compile("(?i)(?<![0-9a-z:])(?:(?:[0-9a-f]{1,4}:){7}[0-9a-f]{1,4}|(?:[0-9a-f]{1,4}:)*[0-9a-f]{0,4}::(?:[0-9a-f]{1,4}:)*[0-9a-f]{0,4})(?:%[a-z0-9_.-]+)?(?![0-9a-z:])");
        selfTestSamples = ArraysKt.asList(new String[]{"iap2 wifi ssid=FaSelfTestNet|FaSelfTestNet", "hotspot passphrase: \"FaSelfPass9\"|FaSelfPass9", "x-apple-client-name: Jane Selftest|Jane Selftest", "HostPrivateKey=fa0selftest0key|fa0selftest0key", "bt 74:23:44:a1:b2:c3 up|74:23:44:a1:b2:c3", "vendor bdaddr=742344a1b2c3 bonded|742344a1b2c3", "bytes=6 [74 23 44 a1 b2 c3]|74 23 44 a1", "serial 00008101000a1b2c3d4e5f60|00008101000a1b2c3d4e5f60", "peer 192.168.43.17 joined|192.168.43.17", "link fe80::1c2d:3e4f:5a6b:7c8d%wlan0|fe80::1c2d"});
    }
}
