/*
 * Runs the car-side TLS built by LockdownTlsEngineFactory from a pair record against a phone-side
 * JDK server engine, over an in-memory pipe made of two blocking queues. Test RSA keys and
 * certificates, all signed by one root, fill the record, and the phone presents the device
 * certificate while demanding a client certificate. One check echoes bytes back after a completed
 * handshake, with the phone on a second thread. The other shows that a phone with an unknown key
 * and root makes the car's handshake fail.
 */
package com.evvelin.xcertplay.transport

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LockdownTlsTest {
    /**
     * One end of the pipe: it reads from its own inbox and writes to the peer's, so two Pipes
     * built with the queues swapped form a full-duplex link.
     */
    private class Pipe(
        private val inbox: LinkedBlockingQueue<ByteArray>,
        private val outbox: LinkedBlockingQueue<ByteArray>,
    ) : BlockingDuplexByteStream {
        /**
         * Bytes left over from a queued chunk that was larger than the last read; they are served
         * before the inbox is polled again.
         */
        private var partial: ByteArray? = null
        /**
         * Copies the array so that a caller reusing its buffer cannot change bytes that are
         * already queued.
         */
        override fun send(data: ByteArray) = outbox.put(data.copyOf())
        override fun recv(length: Int, timeoutMs: Long): ByteArray? {
            // Example: a queued 10-byte chunk read with length 4 returns bytes 0..3 and keeps 6 in
            // partial, and the next call returns from partial without waiting; a timeout with
            // nothing left gives null.
            val head = partial ?: inbox.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: return null
            partial = if (head.size > length) head.copyOfRange(length, head.size) else null
            return head.copyOf(minOf(length, head.size))
        }
        /**
         * Closing queues a zero-length array for the peer, whose recv then returns an empty array
         * rather than the null of a timeout.
         */
        override fun close() = outbox.put(ByteArray(0))
    }

    /**
     * Shared generator; each generateKeyPair call yields a fresh 2048-bit RSA pair.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }

    // The JDK refuses the empty Names that real pair records carry, so these certificates get one.
    private val name = CertificateMaterialGenerator.sequence(
        CertificateMaterialGenerator.der(
            0x31,
            CertificateMaterialGenerator.sequence(
                CertificateMaterialGenerator.der(6, byteArrayOf(0x55, 4, 3)),
                CertificateMaterialGenerator.der(0x0C, "pair".toByteArray()),
            ),
        ),
    )

    /**
     * Builds a DER certificate for the subject's public key, with the same Name as subject and
     * issuer, signed with the root's private key and given the current time. leaf selects leaf
     * extensions carrying the encipher flag, otherwise the CA form below.
     */
    private fun certificate(subject: KeyPair, root: KeyPair, leaf: Boolean, encipher: Boolean): ByteArray =
        CertificateMaterialGenerator.certificate(
            name, name, subject.public as RSAPublicKey, root.private, root.public as RSAPublicKey,
            System.currentTimeMillis(),
            if (leaf) {
                CertificateMaterialGenerator.leafExtensions(subject.public as RSAPublicKey, encipher)
            } else {
                CertificateMaterialGenerator.sequence(
                    CertificateMaterialGenerator.extension(
                        "2.5.29.19", true,
                        CertificateMaterialGenerator.sequence(CertificateMaterialGenerator.der(1, byteArrayOf(-1))),
                    ),
                )
            },
        )

    /** A phone-side TLS server presenting [deviceCert] with [device]'s key. */
    private fun phoneEngine(device: KeyPair, deviceCert: ByteArray): SSLEngine {
        // Parses the DER bytes with the JDK so that they can go into a key store.
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(deviceCert.inputStream())
        // In-memory PKCS12 store with an empty password, used only to hand the device key and
        // certificate to the key manager.
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("device", device.private, CharArray(0), arrayOf(cert))
        }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(store, CharArray(0)) }.keyManagers
        // Accepts every chain, so the phone side never rejects the car's client certificate and
        // only the car's checks decide the outcome.
        val anyHost = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        return SSLContext.getInstance("TLS").apply { init(managers, arrayOf(anyHost), null) }
            .createSSLEngine().apply {
                // Server mode with needClientAuth, so the car must present a client certificate or
                // the handshake fails.
                useClientMode = false
                needClientAuth = true
            }
    }

    @Test
    fun pairedPhoneIsAcceptedAndBytesCrossTheChannelWhileAForeignPhoneIsRefused() {
        val root = keys.generateKeyPair()
        val host = keys.generateKeyPair()
        val device = keys.generateKeyPair()
        // The device leaf is made with encipher true and the host leaf below with false; the root
        // signs both and itself.
        val deviceCert = certificate(device, root, true, true)
        // Besides the identifiers and the "unused" bytes, each field is PEM text: the device
        // certificate, then the host key and certificate, then the root key and certificate.
        val record = LockdownPairRecord(
            "HOST", "BUID", "00:11:22:33:44:55",
            "unused".toByteArray(),
            CertificateMaterialGenerator.pem("CERTIFICATE", deviceCert),
            CertificateMaterialGenerator.pem("PRIVATE KEY", host.private.encoded),
            CertificateMaterialGenerator.pem("CERTIFICATE", certificate(host, root, true, false)),
            CertificateMaterialGenerator.pem("PRIVATE KEY", root.private.encoded),
            CertificateMaterialGenerator.pem("CERTIFICATE", certificate(root, root, false, false)),
        )

        val toPhone = LinkedBlockingQueue<ByteArray>()
        val toCar = LinkedBlockingQueue<ByteArray>()
        val phone = TlsDuplexChannel(Pipe(toPhone, toCar), phoneEngine(device, deviceCert))
        // The phone handshakes on its own thread because each performHandshake blocks until the
        // other side answers; afterwards it echoes one read back reversed.
        val echo = thread {
            phone.performHandshake()
            val got = phone.recv(100, 5000)!!
            phone.send(got.reversedArray())
        }
        // The queues are swapped relative to the phone, so what the car sends lands in the phone's
        // inbox.
        val car = TlsDuplexChannel(Pipe(toCar, toPhone), LockdownTlsEngineFactory.create(record))
        car.performHandshake()
        car.send("ping".toByteArray())
        // "ping" comes back reversed from the echo thread, which is given up to 5000 ms.
        assertEquals("gnip", String(car.recv(100, 5000)!!))
        echo.join(5000)
        // Nothing more was sent: the wait ends with null, not with an end of stream.
        assertNull(car.recv(10, 100))

        // A phone whose key and certificate the record does not know fails the handshake.
        val stranger = keys.generateKeyPair()
        // A second root signs the stranger's certificate, so neither its key nor its chain matches
        // anything in the record.
        val otherRoot = keys.generateKeyPair()
        val a = LinkedBlockingQueue<ByteArray>()
        val b = LinkedBlockingQueue<ByteArray>()
        val foreign = TlsDuplexChannel(Pipe(a, b), phoneEngine(stranger, certificate(stranger, otherRoot, true, true)))
        // runCatching keeps the foreign side's own handshake failure from escaping its thread.
        thread { runCatching { foreign.performHandshake() } }
        val refused = runCatching { TlsDuplexChannel(Pipe(b, a), LockdownTlsEngineFactory.create(record)).performHandshake() }
        // Only the failure is checked, not the type of the exception.
        assertTrue(refused.isFailure)
    }
}
