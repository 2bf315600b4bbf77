package com.evvelin.xcertplay.adb

import android.content.Context
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/** This app's RSA-2048 key for ADB authentication, kept in the app's private files. */
object AdbKeys {
    /** DER prefix of a SHA-1 DigestInfo; adbd's token is signed as this prefix plus the token. */
    @JvmField
    val SHA1_DIGEST_INFO = byteArrayOf(
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
    )

    /** Loads the key pair, making and saving a new one on first use. */
    @Synchronized
    fun load(context: Context): KeyPair {
        val privateFile = File(context.filesDir, "adbkey")
        val publicFile = File(context.filesDir, "adbkey.pub")
        if (privateFile.isFile && publicFile.isFile) {
            try {
                val factory = KeyFactory.getInstance("RSA")
                return KeyPair(
                    factory.generatePublic(X509EncodedKeySpec(publicFile.readBytes())),
                    factory.generatePrivate(PKCS8EncodedKeySpec(privateFile.readBytes())),
                )
            } catch (e: Exception) {
                // An unreadable key is replaced below; adbd then asks for approval again.
            }
        }
        val generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(2048)
        val pair = generator.generateKeyPair()
        privateFile.writeBytes(pair.private.encoded)
        publicFile.writeBytes(pair.public.encoded)
        return pair
    }

    /** The 2048-bit value as 256 little-endian bytes, as adbd's key struct stores it. */
    @JvmStatic
    fun littleEndian(value: BigInteger): ByteArray {
        val bigEndian = value.toByteArray()
        val out = ByteArray(256)
        for (i in out.indices) {
            val src = bigEndian.size - 1 - i
            if (src < 0) break
            out[i] = bigEndian[src]
        }
        return out
    }
}
