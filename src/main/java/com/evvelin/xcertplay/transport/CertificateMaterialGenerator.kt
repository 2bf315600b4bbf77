package com.evvelin.xcertplay.transport

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * DER building blocks for the three X.509 v3 certificates of a lockdown pair record (root, host
 * and device), signed with SHA-256/RSA, and their PEM armour.
 */
object CertificateMaterialGenerator {
    private const val TAG_BOOLEAN = 0x01
    private const val TAG_INTEGER = 0x02
    private const val TAG_BIT_STRING = 0x03
    private const val TAG_OCTET_STRING = 0x04
    private const val TAG_NULL = 0x05
    private const val TAG_OID = 0x06
    private const val TAG_UTC_TIME = 0x17
    private const val TAG_GENERALIZED_TIME = 0x18
    private const val TAG_SEQUENCE = 0x30

    /** sha256WithRSAEncryption. */
    private const val SHA256_WITH_RSA = "1.2.840.113549.1.1.11"

    /** Certificates are valid from [VALIDITY_SKEW_MILLIS] before now for ten years. */
    private const val VALIDITY_MILLIS = 10L * 365L * 24L * 60L * 60L * 1000L
    private const val VALIDITY_SKEW_MILLIS = 60L * 60L * 1000L

    /** One TLV: [tag], the definite length (short or long form), then [content]. */
    @JvmStatic
    fun der(tag: Int, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(content.size + 6)
        out.write(tag)
        val length = content.size
        if (length < 0x80) {
            out.write(length)
        } else {
            // Long form: 0x80 | count, then the length in as few big-endian bytes as needed.
            var count = 0
            var rest = length
            while (rest > 0) {
                count++
                rest = rest ushr 8
            }
            out.write(0x80 or count)
            for (shift in (count - 1) downTo 0) out.write(length ushr (shift * 8) and 0xFF)
        }
        out.write(content)
        return out.toByteArray()
    }

    /** A SEQUENCE of the already encoded [parts], in order; no parts gives the empty Name. */
    @JvmStatic
    fun sequence(vararg parts: ByteArray): ByteArray = der(TAG_SEQUENCE, concat(*parts))

    /**
     * One Extension: SEQUENCE { extnID, critical (only written when true, DER omits the FALSE
     * default), extnValue OCTET STRING wrapping [value] }.
     */
    @JvmStatic
    fun extension(oid: String, critical: Boolean, value: ByteArray): ByteArray =
        if (critical) {
            sequence(oid(oid), der(TAG_BOOLEAN, byteArrayOf(-1)), der(TAG_OCTET_STRING, value))
        } else {
            sequence(oid(oid), der(TAG_OCTET_STRING, value))
        }

    /**
     * The extensions of a leaf (host or device) certificate: basicConstraints cA FALSE (critical),
     * the subject key identifier (SHA-1 of the public key bits) and keyUsage (critical). The key
     * of a TLS server that takes RSA key exchange also needs keyEncipherment, which
     * [keyEncipherment] adds to digitalSignature.
     */
    @JvmStatic
    fun leafExtensions(subjectKey: RSAPublicKey, keyEncipherment: Boolean): ByteArray {
        // KeyUsage BIT STRING: bit 0 digitalSignature (0x80), bit 2 keyEncipherment (0x20). The
        // first content byte counts the unused trailing bits of the last byte.
        val usage = if (keyEncipherment) {
            der(TAG_BIT_STRING, byteArrayOf(5, 0xA0.toByte()))
        } else {
            der(TAG_BIT_STRING, byteArrayOf(7, 0x80.toByte()))
        }
        return sequence(
            extension("2.5.29.19", true, sequence()),
            extension("2.5.29.14", false, der(TAG_OCTET_STRING, keyIdentifier(subjectKey))),
            extension("2.5.29.15", true, usage),
        )
    }

    /**
     * A signed X.509 v3 certificate (DER). [signingKey] signs it and must belong to [issuerKey]:
     * the signature is checked against [issuerKey] before the certificate is returned. The serial
     * number is random and positive; validity starts an hour before [nowMillis] (clock skew
     * between car and phone) and lasts ten years. [extensions] is an Extensions SEQUENCE.
     */
    @JvmStatic
    fun certificate(
        issuer: ByteArray,
        subject: ByteArray,
        subjectKey: RSAPublicKey,
        signingKey: PrivateKey,
        issuerKey: RSAPublicKey,
        nowMillis: Long,
        extensions: ByteArray,
    ): ByteArray {
        val algorithm = sequence(oid(SHA256_WITH_RSA), der(TAG_NULL, ByteArray(0)))
        val serial = BigInteger(63, java.security.SecureRandom()).add(BigInteger.ONE)
        val tbs = sequence(
            // [0] EXPLICIT Version v3 (2).
            der(0xA0, der(TAG_INTEGER, byteArrayOf(2))),
            der(TAG_INTEGER, serial.toByteArray()),
            algorithm,
            issuer,
            sequence(time(nowMillis - VALIDITY_SKEW_MILLIS), time(nowMillis + VALIDITY_MILLIS)),
            subject,
            // getEncoded of an RSA public key is already a SubjectPublicKeyInfo.
            subjectKey.encoded,
            // [3] EXPLICIT Extensions.
            der(0xA3, extensions),
        )
        val signer = Signature.getInstance("SHA256withRSA")
        signer.initSign(signingKey)
        signer.update(tbs)
        val signature = signer.sign()
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(issuerKey)
        verifier.update(tbs)
        if (!verifier.verify(signature)) {
            throw GeneralSecurityException("Certificate signing key does not match the issuer key")
        }
        // BIT STRING with no unused bits.
        return sequence(tbs, algorithm, der(TAG_BIT_STRING, concat(byteArrayOf(0), signature)))
    }

    /** PEM armour: BEGIN line, Base64 in 64-character lines, END line, as ASCII bytes. */
    @JvmStatic
    fun pem(label: String, der: ByteArray): ByteArray {
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)
        return "-----BEGIN $label-----\n$body\n-----END $label-----\n".toByteArray(Charsets.US_ASCII)
    }

    /** Subject key identifier: SHA-1 of the PKCS#1 RSAPublicKey, the bits of the key's BIT STRING. */
    private fun keyIdentifier(key: RSAPublicKey): ByteArray {
        val pkcs1 = sequence(
            der(TAG_INTEGER, key.modulus.toByteArray()),
            der(TAG_INTEGER, key.publicExponent.toByteArray()),
        )
        return MessageDigest.getInstance("SHA-1").digest(pkcs1)
    }

    /** UTCTime up to 2049, GeneralizedTime from 2050 (RFC 5280 4.1.2.5). */
    private fun time(millis: Long): ByteArray {
        val utc = TimeZone.getTimeZone("UTC")
        val year = java.util.Calendar.getInstance(utc).apply { timeInMillis = millis }.get(java.util.Calendar.YEAR)
        val (tag, pattern) = if (year < 2050) TAG_UTC_TIME to "yyMMddHHmmss'Z'" else TAG_GENERALIZED_TIME to "yyyyMMddHHmmss'Z'"
        val format = SimpleDateFormat(pattern, Locale.US).apply { timeZone = utc }
        return der(tag, format.format(Date(millis)).toByteArray(Charsets.US_ASCII))
    }

    /** OBJECT IDENTIFIER from dotted text: first two arcs as 40*a+b, then base-128 arcs. */
    private fun oid(dotted: String): ByteArray {
        val arcs = dotted.split('.').map { it.toLong() }
        val out = ByteArrayOutputStream()
        writeBase128(out, arcs[0] * 40 + arcs[1])
        for (arc in arcs.drop(2)) writeBase128(out, arc)
        return der(TAG_OID, out.toByteArray())
    }

    private fun writeBase128(out: ByteArrayOutputStream, value: Long) {
        var groups = 1
        while (value ushr (7 * groups) != 0L) groups++
        for (index in groups - 1 downTo 0) {
            val bits = (value ushr (7 * index) and 0x7F).toInt()
            out.write(if (index == 0) bits else bits or 0x80)
        }
    }

    private fun concat(vararg parts: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(parts.sumOf { it.size })
        for (part in parts) out.write(part)
        return out.toByteArray()
    }
}
