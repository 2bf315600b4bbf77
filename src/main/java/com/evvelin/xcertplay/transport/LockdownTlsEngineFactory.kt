package com.evvelin.xcertplay.transport

import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Client-mode SSL engines for lockdown sessions and services: the car shows the host certificate
 * and key of the pair record, and accepts only the phone whose certificate either is signed by
 * the record's root key or carries the record's device key.
 */
object LockdownTlsEngineFactory {
    @JvmStatic
    fun create(record: LockdownPairRecord): SSLEngine {
        // The record's issuer and subject Names are empty: Android's platform parser (BoringSSL)
        // takes them, where the JDK's and BouncyCastle's refuse them.
        val certificates = CertificateFactory.getInstance("X.509")
        val hostCertificate = certificates.generateCertificate(
            ByteArrayInputStream(record.storedHostCertificatePem),
        ) as X509Certificate
        val rootCertificate = certificates.generateCertificate(
            ByteArrayInputStream(record.storedRootCertificatePem),
        ) as X509Certificate
        val deviceCertificate = certificates.generateCertificate(
            ByteArrayInputStream(record.storedDeviceCertificatePem),
        ) as X509Certificate
        val hostKey = privateKey(record.storedHostPrivateKeyPem)

        val password = CharArray(0)
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)
        keyStore.setKeyEntry("host", hostKey, password, arrayOf(hostCertificate, rootCertificate))
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).run {
            init(keyStore, password)
            keyManagers
        }
        val context = SSLContext.getInstance("TLS")
        context.init(keyManagers, arrayOf<TrustManager>(PairedDeviceTrust(rootCertificate, deviceCertificate)), null)
        return context.createSSLEngine().apply { useClientMode = true }
    }

    /** Reads a PKCS#8 "PRIVATE KEY" PEM (as the pair record stores it) into an RSA key. */
    private fun privateKey(pem: ByteArray): PrivateKey {
        val text = String(pem, Charsets.US_ASCII)
        val body = text.substringAfter("-----BEGIN PRIVATE KEY-----", "")
            .substringBefore("-----END PRIVATE KEY-----", "")
        if (body.isBlank()) throw IphoneUsbException.Protocol("Pair record host key is not a PKCS#8 PEM")
        val der = Base64.getMimeDecoder().decode(body)
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
    }

    private class PairedDeviceTrust(
        private val root: X509Certificate,
        private val device: X509Certificate,
    ) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            throw CertificateException("The car does not accept TLS clients")
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val leaf = chain?.firstOrNull() ?: throw CertificateException("The phone sent no certificate")
            if (leaf.publicKey.encoded.contentEquals(device.publicKey.encoded)) return
            try {
                leaf.verify(root.publicKey)
            } catch (error: Exception) {
                throw CertificateException("The phone's certificate does not belong to this pair record", error)
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf(root)
    }
}
