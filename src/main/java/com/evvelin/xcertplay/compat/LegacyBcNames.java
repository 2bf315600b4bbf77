/*
 * Builds a lookup table once, at class load, that pairs ten dotted OIDs with names: RSA and ECDSA,
 * each with SHA-1, SHA-224, SHA-256, SHA-384 and SHA-512. It sits beside a volatile installed flag
 * and a singleton instance.
 */
package com.evvelin.xcertplay.compat;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Maps signature algorithm OIDs to their upper-case standard names.
 */
public final class LegacyBcNames {
    public static volatile boolean installed;

    public static final LegacyBcNames INSTANCE = new LegacyBcNames();

    /**
     * The field is typed as Object, so a caller must cast it to a Map before looking up an OID
     * string.
     */
    public static final Object standardNames = MapsKt.mapOf(new Pair("1.2.840.113549.1.1.5", "SHA1WITHRSA"),
            new Pair("1.2.840.113549.1.1.14", "SHA224WITHRSA"), new Pair("1.2.840.113549.1.1.11", "SHA256WITHRSA"),
            new Pair("1.2.840.113549.1.1.12", "SHA384WITHRSA"), new Pair("1.2.840.113549.1.1.13", "SHA512WITHRSA"),
            new Pair("1.2.840.10045.4.1", "SHA1WITHECDSA"), new Pair("1.2.840.10045.4.3.1", "SHA224WITHECDSA"),
            new Pair("1.2.840.10045.4.3.2", "SHA256WITHECDSA"), new Pair("1.2.840.10045.4.3.3", "SHA384WITHECDSA"),
            new Pair("1.2.840.10045.4.3.4", "SHA512WITHECDSA"));
}
