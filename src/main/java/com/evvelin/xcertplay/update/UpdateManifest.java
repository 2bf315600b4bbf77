/*
 * Immutable record of one published release: its version code and name, APK file name, expected
 * SHA-256 digest, size and notes. It also holds the patterns for checking the name and the digest.
 */
package com.evvelin.xcertplay.update;

import java.util.Map;

import kotlin.text.Regex;

/**
 * The update publication manifest.
 */
public final class UpdateManifest {
    /**
     * A single file name: a letter, digit or underscore first, then letters, digits, underscores,
     * dots or dashes, ending in .apk, with no slash.
     */
    public static final Regex APK_NAME = new Regex("[A-Za-z0-9_][A-Za-z0-9_.-]*\\.apk");
    /**
     * Admits only lowercase hex digits, 64 of them, so an uppercase digest does not match.
     */
    public static final Regex SHA256 = new Regex("[0-9a-f]{64}");

    public final int versionCode;
    public final String versionName;
    /** APK file name. */
    public final String apk;
    /** Lowercase hex (64 chars) of the APK's SHA-256. */
    public final String sha256;
    public final long size;
    public final String notes;

    /**
     * Takes size second, right after versionCode, not in field order.
     */
    public UpdateManifest(
            int versionCode,
            long size,
            String versionName,
            String apk,
            String sha256,
            String notes
    ) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk;
        this.sha256 = sha256;
        this.size = size;
        this.notes = notes;
    }

    /**
     * Reads the manifest the update server publishes as manifest.json, e.g.
     * {"versionCode": 42, "versionName": "1.4", "apk": "app-1.4.apk", "sha256": "<64 hex>",
     * "size": 123456, "notes": "..."}. versionCode (a positive integer), versionName, apk (a plain
     * file name, APK_NAME) and sha256 (SHA256) are required; size (bytes, 0 for unknown) and notes
     * may be left out. Unknown keys are ignored.
     */
    public static UpdateManifest parse(String text) throws MalformedException {
        Object value = MiniJson.parse(text);
        if (!(value instanceof Map)) throw new MalformedException("manifest is not a JSON object");
        Map<?, ?> json = (Map<?, ?>) value;
        Object code = json.get("versionCode");
        if (!(code instanceof Long) || (Long) code <= 0 || (Long) code > Integer.MAX_VALUE) {
            throw new MalformedException("versionCode must be a positive integer");
        }
        String versionName = text(json, "versionName", true);
        String apk = text(json, "apk", true);
        if (!APK_NAME.matches(apk)) throw new MalformedException("apk is not a plain .apk file name: " + apk);
        String sha256 = text(json, "sha256", true);
        if (!SHA256.matches(sha256)) throw new MalformedException("sha256 is not 64 lowercase hex digits");
        Object size = json.get("size");
        if (size != null && (!(size instanceof Long) || (Long) size < 0)) {
            throw new MalformedException("size must be a non-negative integer");
        }
        String notes = text(json, "notes", false);
        return new UpdateManifest(((Long) code).intValue(), size == null ? 0L : (Long) size, versionName, apk, sha256,
                notes == null ? "" : notes);
    }

    private static String text(Map<?, ?> json, String key, boolean required) throws MalformedException {
        Object value = json.get(key);
        if (value == null && !required) return null;
        if (!(value instanceof String) || (required && ((String) value).isEmpty())) {
            throw new MalformedException(key + " must be a " + (required ? "non-empty " : "") + "string");
        }
        return (String) value;
    }

    /**
     * The URL of name inside the base URL, which is a directory whether or not it ends in a slash:
     * resolve("http://h/u", "manifest.json") and resolve("http://h/u/", "manifest.json") both give
     * "http://h/u/manifest.json".
     */
    public static String resolve(String base, String name) {
        return base.endsWith("/") ? base + name : base + "/" + name;
    }

    /*
     * Checked exception for an unparseable manifest; the JSON parser raises it with messages such as
     * "expected ':' (at offset 12)".
     */
    /**
     * Thrown when the update manifest cannot be parsed.
     */
    public static final class MalformedException extends Exception {
        public MalformedException(String message) {
            super(message);
        }
    }
}
