/*
 * Talks to a device's lockdown service over a host connection, both to build pair records and to
 * start services with a stored one. openService connects to a fixed port and starts a session with
 * the record's HostID and SystemBUID. It insists that the device enable session TLS, wraps the
 * detached stream with UsbBluetoothHci.open, and sends StartService over that secured channel
 * before connecting to the returned port. The secured lockdown channel stays open inside
 * CarkitServiceStream until that stream is closed. The companion helpers take a caller's channel,
 * label, deadline and cancellation check: generatePairRecord reads device values and mints
 * certificates, and pairRequest turns a record into a Pair request.
 */
package com.evvelin.xcertplay.transport

import android.util.Log
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lockdown client that builds pair records for a device and opens lockdown services with a
 * stored pair record, enabling TLS when the device asks for it.
 */
internal class LockdownCarKitClient(
    private val host: Iap2UsbMuxHost,
) {
    /**
     * Runs two lockdown exchanges in order: StartSession on a plain channel, then StartService on
     * the secured one. It returns a stream that owns both the service connection and the secured
     * lockdown channel, so the caller must close it to release both.
     */
    fun openService(
        record: LockdownPairRecord,
        label: String,
        serviceName: String,
    ): CarkitServiceStream {
        // Blank arguments fail with IllegalArgumentException before any connection is opened.
        require(label.isNotBlank()) { "label must not be blank" }
        require(serviceName.isNotBlank()) { "serviceName must not be blank" }
        // `use` closes this first channel if the session step throws, so a rejected or non-TLS
        // session never leaks it.
        val secured = LockdownPlistChannel(host.connect(62078, 5000L)).use { lockdown ->
            val session = lockdown.request(
                LockdownPlistValue.Dictionary(
                    linkedMapOf(
                        "Label" to LockdownPlistValue.Text(label),
                        "Request" to LockdownPlistValue.Text("StartSession"),
                        "HostID" to LockdownPlistValue.Text(record.hostId),
                        "SystemBUID" to LockdownPlistValue.Text(record.systemBuid),
                    ),
                ),
                5000L,
            )
            // Any Error entry aborts here, before EnableSessionSSL is read.
            rejectError(session, "StartSession")
            val sessionSsl = session.entries["EnableSessionSSL"] as? LockdownPlistValue.Boolean
                ?: throw IphoneUsbException.Protocol(
                    "StartSession response omitted boolean EnableSessionSSL",
                )
            // Plain-text sessions are refused outright rather than allowed to continue unsecured.
            if (!sessionSsl.value) {
                throw IphoneUsbException.Protocol("StartSession did not enable TLS")
            }
            // The stream is taken with detach() before `use` closes the first channel, and the
            // wrapped result becomes the transport for the second channel.
            UsbBluetoothHci.open(lockdown.detach(), record)
        }

        val lockdown2 = LockdownPlistChannel(secured)
        // Stays null until the service port has been connected, so the catch block closes only a
        // connection that actually exists.
        var serviceStream: BlockingDuplexByteStream? = null
        return try {
            val service = lockdown2.request(
                LockdownPlistValue.Dictionary(
                    linkedMapOf(
                        "Request" to LockdownPlistValue.Text("StartService"),
                        "Service" to LockdownPlistValue.Text(serviceName),
                    ),
                ),
                5000L,
            )
            // An Error entry such as an unknown service name stops here, before Port is read.
            rejectError(service, "StartService")
            val port = (service.entries["Port"] as? LockdownPlistValue.Integer)?.value
                ?: throw IphoneUsbException.Protocol("StartService response omitted integer Port")
            // Values such as 0 or 70000 are rejected, so the later toInt() always receives a valid
            // TCP port number.
            if (port !in 1L..65_535L) {
                throw IphoneUsbException.Protocol("StartService returned an invalid Port")
            }
            // A missing or non-boolean EnableServiceSSL counts as false, so the raw connection is
            // used unwrapped.
            val enableTls = (service.entries["EnableServiceSSL"] as? LockdownPlistValue.Boolean)?.value == true
            val raw = host.connect(port.toInt(), 5000L)
            serviceStream = raw
            // The same pair record that secured the session is reused to secure the service
            // connection.
            val stream = if (enableTls) UsbBluetoothHci.open(raw, record) else raw
            CarkitServiceStream(stream, lockdown2)
        } catch (error: Throwable) {
            // Any failure, including one from UsbBluetoothHci.open, closes the raw service
            // connection when one exists. The `finally` then closes lockdown2 even if that close
            // throws, so neither resource leaks.
            try {
                serviceStream?.let { stream ->
                    // Best-effort cleanup; the original failure is rethrown below.
                    try {
                        stream.close()
                    } catch (ignored: Exception) {
                    }
                }
            } finally {
                lockdown2.close()
            }
            throw error
        }
    }

    /**
     * Forwards send and recv directly to the service stream and keeps the secured lockdown channel
     * alive until close.
     */
    class CarkitServiceStream(
        val service: BlockingDuplexByteStream,
        private val lockdown: LockdownPlistChannel,
    ) : BlockingDuplexByteStream {
        private val closed = AtomicBoolean(false)

        override fun send(data: ByteArray) {
            service.send(data)
        }

        override fun recv(size: Int, timeoutMillis: Long): ByteArray? =
            service.recv(size, timeoutMillis)

        override fun close() {
            // compareAndSet makes close idempotent and thread-safe: a second or concurrent call
            // returns without closing anything again.
            if (!closed.compareAndSet(false, true)) return
            // The lockdown channel is closed even when closing the service stream throws.
            try {
                service.close()
            } finally {
                lockdown.close()
            }
        }
    }

    companion object {
        @JvmStatic
        fun checkCancelled(isCancelled: () -> Boolean) {
            if (isCancelled()) {
                // A single shared instance is thrown rather than a new exception on each call.
                throw LockdownPairingException.Cancelled.INSTANCE
            }
        }

        @JvmStatic
        fun errorCodeOrNull(response: LockdownPlistValue.Dictionary): String? {
            val error = response.entries["Error"] ?: return null
            return when (error) {
                is LockdownPlistValue.Text -> error.value
                is LockdownPlistValue.Integer ->
                    (response.entries["ErrorString"] as? LockdownPlistValue.Text)?.value
                        ?: error.value.toString()
                else -> throw LockdownPairingException.RemoteError("Error was not text or integer", 1)
            }
        }

        @JvmStatic
        fun generatePairRecord(
            channel: LockdownPlistChannel,
            label: String,
            hostId: String,
            systemBuid: String,
            deadline: LockdownPairingClient.Deadline,
            isCancelled: () -> Boolean,
        ): LockdownPairRecord {
            val devicePublicKeyValue =
                getValue(channel, label, "DevicePublicKey", deadline, isCancelled) as? LockdownPlistValue.Data
                    ?: throw LockdownPairingException.RemoteError("DevicePublicKey was not data", 1)
            val wifiAddressValue =
                getValue(channel, label, "WiFiAddress", deadline, isCancelled) as? LockdownPlistValue.Text
                    ?: throw LockdownPairingException.RemoteError("WiFiAddress was not text", 1)
            val devicePublicKeyPkcs1Pem = devicePublicKeyValue.value.copyOf()
            val wifiAddress = wifiAddressValue.value
            // These checks throw IllegalArgumentException, not a pairing exception, and they run
            // before any key generation starts.
            require(devicePublicKeyPkcs1Pem.isNotEmpty()) { "devicePublicKeyPkcs1Pem must not be empty" }
            require(wifiAddress.isNotBlank()) { "wifiAddress must not be blank" }
            require(hostId.isNotBlank()) { "hostId must not be blank" }
            require(systemBuid.isNotBlank()) { "systemBuid must not be blank" }
            // The stored device key is the original PEM bytes, not the decoded DER.
            val devicePublicKey = devicePublicKeyPkcs1Pem.copyOf()

            // Strip the PKCS#1 PEM armour (30 and 28 characters) and decode
            // RSAPublicKey ::= SEQUENCE { modulus, publicExponent }.
            val pem = String(devicePublicKey, StandardCharsets.US_ASCII).trim()
            require(
                pem.startsWith("-----BEGIN RSA PUBLIC KEY-----") &&
                    pem.endsWith("-----END RSA PUBLIC KEY-----"),
            ) { "Expected a PKCS#1 RSA public key" }
            // This substring is safe only because the startsWith and endsWith check above
            // guarantees both markers are present. Whitespace is stripped before decoding because
            // the base64 body may contain line breaks.
            val body = pem.substring(30, pem.length - 28)
            val der = Base64.getDecoder().decode(body.filterNot { it.isWhitespace() })
            // fromByteArray refuses bytes after the outer SEQUENCE, and the PKCS#1 reader refuses a
            // SEQUENCE holding more than modulus and exponent, so trailing data fails the key.
            val outer = ASN1Primitive.fromByteArray(der)
            require(outer is ASN1Sequence) { "RSA public key is not a SEQUENCE" }
            val inner = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(outer)
            val modulus = inner.modulus
            val exponent = inner.publicExponent
            val deviceRsaKey = KeyFactory.getInstance("RSA")
                .generatePublic(RSAPublicKeySpec(modulus, exponent)) as RSAPublicKey

            val rootKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val hostKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val rootPublicKey = rootKeys.public as? RSAPublicKey
                ?: throw GeneralSecurityException("Generated root key is not RSA")
            val hostPublicKey = hostKeys.public as? RSAPublicKey
                ?: throw GeneralSecurityException("Generated host key is not RSA")
            // One timestamp is shared by all three certificates, so their validity times match.
            val now = System.currentTimeMillis()
            val name = CertificateMaterialGenerator.sequence()
            // Root certificate carries a critical basicConstraints extension with cA = TRUE.
            val rootCertificate = CertificateMaterialGenerator.certificate(
                name,
                name,
                rootPublicKey,
                rootKeys.private,
                rootPublicKey,
                now,
                CertificateMaterialGenerator.sequence(
                    CertificateMaterialGenerator.extension(
                        "2.5.29.19",
                        true,
                        CertificateMaterialGenerator.sequence(
                            CertificateMaterialGenerator.der(1, byteArrayOf(-1)),
                        ),
                    ),
                ),
            )
            // The host certificate carries the host's own public key but is signed by the root
            // private key.
            val hostCertificate = CertificateMaterialGenerator.certificate(
                name,
                name,
                hostPublicKey,
                rootKeys.private,
                rootPublicKey,
                now,
                CertificateMaterialGenerator.leafExtensions(hostPublicKey, false),
            )
            // The device certificate differs from the host one in two ways: it wraps the key the
            // device reported, and it passes true as leafExtensions' flag where the host passes
            // false.
            val deviceCertificatePem = CertificateMaterialGenerator.pem(
                "CERTIFICATE",
                CertificateMaterialGenerator.certificate(
                    name,
                    name,
                    deviceRsaKey,
                    rootKeys.private,
                    rootPublicKey,
                    now,
                    CertificateMaterialGenerator.leafExtensions(deviceRsaKey, true),
                ),
            )
            val hostPrivateKeyPem = CertificateMaterialGenerator.pem("PRIVATE KEY", hostKeys.private.encoded)
            val hostCertificatePem = CertificateMaterialGenerator.pem("CERTIFICATE", hostCertificate)
            val rootPrivateKeyPem = CertificateMaterialGenerator.pem("PRIVATE KEY", rootKeys.private.encoded)
            val rootCertificatePem = CertificateMaterialGenerator.pem("CERTIFICATE", rootCertificate)
            // Every byte array is copied, so the returned record shares no arrays with the local
            // values.
            return LockdownPairRecord(
                hostId,
                systemBuid,
                wifiAddress,
                devicePublicKey,
                deviceCertificatePem.copyOf(),
                hostPrivateKeyPem.copyOf(),
                hostCertificatePem.copyOf(),
                rootPrivateKeyPem.copyOf(),
                rootCertificatePem.copyOf(),
            )
        }

        @JvmStatic
        fun getValue(
            channel: LockdownPlistChannel,
            label: String,
            key: String,
            deadline: LockdownPairingClient.Deadline,
            isCancelled: () -> Boolean,
        ): LockdownPlistValue {
            // Cancellation is checked on both sides of the blocking request, so a cancel that
            // arrives during the wait is caught before the response is used.
            checkCancelled(isCancelled)
            val response = channel.request(
                LockdownPlistValue.Dictionary(
                    linkedMapOf(
                        "Label" to LockdownPlistValue.Text(label),
                        "Request" to LockdownPlistValue.Text("GetValue"),
                        "Key" to LockdownPlistValue.Text(key),
                    ),
                ),
                minOf(5000L, deadline.remainingMillis()),
            )
            checkCancelled(isCancelled)
            val errorCode = errorCodeOrNull(response)
            if (errorCode != null) {
                // Device-reported errors use code 0, while a malformed response, such as one
                // missing its Value, uses code 1.
                throw LockdownPairingException.RemoteError(errorCode, 0)
            }
            return response.entries["Value"]
                ?: throw LockdownPairingException.RemoteError("GetValue response omitted Value", 1)
        }

        @JvmStatic
        fun pairRequest(label: String, record: LockdownPairRecord): LockdownPlistValue.Dictionary =
            LockdownPlistValue.Dictionary(
                linkedMapOf(
                    "Label" to LockdownPlistValue.Text(label),
                    "PairRecord" to LockdownPlistValue.Dictionary(
                        linkedMapOf(
                            "DeviceCertificate" to LockdownPlistValue.Data(record.storedDeviceCertificatePem.copyOf()),
                            "HostCertificate" to LockdownPlistValue.Data(record.storedHostCertificatePem.copyOf()),
                            "HostID" to LockdownPlistValue.Text(record.hostId),
                            "RootCertificate" to LockdownPlistValue.Data(record.storedRootCertificatePem.copyOf()),
                            "SystemBUID" to LockdownPlistValue.Text(record.systemBuid),
                        ),
                    ),
                    "Request" to LockdownPlistValue.Text("Pair"),
                    "ProtocolVersion" to LockdownPlistValue.Text("2"),
                    "PairingOptions" to LockdownPlistValue.Dictionary(
                        linkedMapOf(
                            "ExtendedPairingErrors" to LockdownPlistValue.Boolean(true),
                        ),
                    ),
                ),
            )

        @JvmStatic
        fun rejectError(response: LockdownPlistValue.Dictionary, requestName: String) {
            val error = response.entries["Error"] ?: return
            val message = when (error) {
                is LockdownPlistValue.Text -> error.value
                is LockdownPlistValue.Integer ->
                    (response.entries["ErrorString"] as? LockdownPlistValue.Text)?.value
                        ?: error.value.toString()
                else -> throw IphoneUsbException.Protocol(
                    "$requestName response Error was not text or integer",
                )
            }
            throw IphoneUsbException.Protocol("Lockdown $requestName failed: $message")
        }

        @JvmStatic
        fun setUntrustedHostBuid(
            channel: LockdownPlistChannel,
            label: String,
            buid: String,
            deadline: LockdownPairingClient.Deadline,
            isCancelled: () -> Boolean,
        ) {
            checkCancelled(isCancelled)
            val response = channel.request(
                LockdownPlistValue.Dictionary(
                    linkedMapOf(
                        "Label" to LockdownPlistValue.Text(label),
                        "Request" to LockdownPlistValue.Text("SetValue"),
                        "Key" to LockdownPlistValue.Text("UntrustedHostBUID"),
                        "Value" to LockdownPlistValue.Text(buid),
                    ),
                ),
                minOf(5000L, deadline.remainingMillis()),
            )
            checkCancelled(isCancelled)
            val errorCode = errorCodeOrNull(response)
            if (errorCode != null) {
                throw LockdownPairingException.RemoteError(errorCode, 0)
            }
            Log.i("xcertplay-usb", "lockdown UntrustedHostBUID set")
        }
    }
}
