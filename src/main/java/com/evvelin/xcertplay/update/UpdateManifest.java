/*
 * Immutable record of one published release: its version code and name, APK file name, expected
 * SHA-256 digest, size and notes. It also holds the patterns for checking the name and the digest.
 */
package com.evvelin.xcertplay.update;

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
