// Stand-in for the MFi authentication coprocessor (a 3.0 chip) on an I2C bus. No chip is in this
// host: this one answers at its 7-bit address with the registers the app reads and writes
// (mfi/MfiAuthenticationClient), and signs challenges with an ECDSA P-256 key and a self-signed
// X.509 certificate that it makes itself when it is created (nothing is copied from anywhere). It
// is reached through a bus stand-in: Ch341BridgeStandIn (the CH341 USB-to-I2C bridge) or
// LinuxI2cBusStandIn (/dev/i2c-N).
package com.evvelin.xcertplay.standin

import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECNamedDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory
import org.bouncycastle.util.BigIntegers
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Date

/**
 * The chip at [address7] (0x10 or 0x11 on a real board, by its reset pin). Registers: 0x00 device
 * version (7), 0x01 firmware version, 0x02/0x03 protocol version (3.0), 0x04 device id, 0x05 error
 * code, 0x10 control and status, 0x11/0x12 signature length and data, 0x20/0x21 challenge length
 * and data, 0x30/0x31 certificate length and data. A write sets the register pointer (first byte)
 * and stores the rest in that register; a read returns that register's bytes. Writing 1 to 0x10
 * signs the challenge: status then reads 0x10 (result 1, signature ready) or 0x80 with an error
 * code. The signature is ECDSA over the challenge as given (the phone sends a 32-byte digest),
 * 64 bytes r||s. Like the real chip it sleeps when left alone for [IDLE_MILLIS] and refuses
 * (NACKs) the transfer that wakes it.
 */
class MfiCoprocessorStandIn(val address7: Int = 0x10) {
    private val domain: ECDomainParameters
    private val privateKey: ECPrivateKeyParameters

    /** The DER certificate the chip holds (register 0x31). */
    val certificate: ByteArray

    private val registers = HashMap<Int, ByteArray>()
    private var pointer = 0
    private var lastTransferNanos = 0L
    private var awake = false

    /** Every transfer the chip acknowledged, as "w 10 01" / "r 12 64" lines, in order. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    init {
        require(address7 in 0..127) { "7-bit address expected" }
        // Named, so the certificate's key carries the curve's OID rather than its parameters.
        domain = ECNamedDomainParameters(ECNamedCurveTable.getOID("P-256"), ECNamedCurveTable.getByName("P-256"))
        val generator = ECKeyPairGenerator()
        generator.init(ECKeyGenerationParameters(domain, SecureRandom()))
        val pair = generator.generateKeyPair()
        privateKey = pair.private as ECPrivateKeyParameters
        certificate = selfSignedCertificate(pair.public as ECPublicKeyParameters)
        registers[0x00] = byteArrayOf(7)
        registers[0x01] = byteArrayOf(1)
        registers[0x02] = byteArrayOf(3)
        registers[0x03] = byteArrayOf(0)
        registers[0x04] = byteArrayOf(0, 0, 3, 0)
        registers[0x05] = byteArrayOf(0)
        registers[0x10] = byteArrayOf(0)
        registers[0x30] = u16(certificate.size)
        registers[0x31] = certificate
    }

    /**
     * Whether the chip answers a transfer to [address] now. A chip that has slept refuses the one
     * transfer that wakes it.
     */
    @Synchronized
    fun acknowledges(address: Int): Boolean {
        if (address != address7) return false
        val now = System.nanoTime()
        val slept = !awake || now - lastTransferNanos > IDLE_MILLIS * 1_000_000L
        awake = true
        lastTransferNanos = now
        return !slept
    }

    /** A write transfer: the register number, then the bytes to store in it. */
    @Synchronized
    fun write(data: ByteArray) {
        if (data.isEmpty()) return
        pointer = data[0].toInt() and 0xFF
        log.add("w " + hex(data.copyOf(minOf(data.size, 3))))
        if (data.size == 1) return
        val value = data.copyOfRange(1, data.size)
        when (pointer) {
            0x10 -> if (value[0].toInt() == 1) sign() else registers[0x10] = byteArrayOf(0)
            0x20, 0x21 -> registers[pointer] = value
            // The other registers are read-only: the write is refused with an error code.
            else -> fail(0x04)
        }
    }

    /** The byte at [offset] of the register the pointer names; 0 past its end. */
    @Synchronized
    fun readAt(offset: Int): Byte {
        if (offset == 0) log.add("r " + hex(byteArrayOf(pointer.toByte())))
        val value = registers[pointer] ?: return 0
        return if (offset < value.size) value[offset] else 0
    }

    private fun sign() {
        val length = registers[0x20]?.let { if (it.size == 2) ((it[0].toInt() and 0xFF) shl 8) or (it[1].toInt() and 0xFF) else -1 } ?: -1
        val challenge = registers[0x21]
        if (challenge == null || challenge.isEmpty() || length != challenge.size) {
            fail(0x06)
            return
        }
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, privateKey)
        val rs = signer.generateSignature(challenge)
        val signature = BigIntegers.asUnsignedByteArray(32, rs[0]) + BigIntegers.asUnsignedByteArray(32, rs[1])
        registers[0x11] = u16(signature.size)
        registers[0x12] = signature
        registers[0x05] = byteArrayOf(0)
        registers[0x10] = byteArrayOf(0x10)
    }

    private fun fail(code: Int) {
        registers[0x05] = byteArrayOf(code.toByte())
        registers[0x10] = byteArrayOf(0x80.toByte())
    }

    private fun selfSignedCertificate(publicKey: ECPublicKeyParameters): ByteArray {
        val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val name = X500Name("CN=MFi coprocessor stand-in")
        val now = System.currentTimeMillis()
        val tbs = V3TBSCertificateGenerator().run {
            setSerialNumber(ASN1Integer(BigInteger(63, SecureRandom())))
            setIssuer(name)
            setSubject(name)
            setStartDate(Time(Date(now - 86_400_000L)))
            setEndDate(Time(Date(now + 10L * 365 * 86_400_000L)))
            setSignature(algorithm)
            setSubjectPublicKeyInfo(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(publicKey))
            generateTBSCertificate()
        }
        val encoded = tbs.encoded
        val digest = SHA256Digest()
        digest.update(encoded, 0, encoded.size)
        val hash = ByteArray(digest.digestSize)
        digest.doFinal(hash, 0)
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, privateKey)
        val rs = signer.generateSignature(hash)
        val signature = DERSequence(ASN1EncodableVector().apply { add(ASN1Integer(rs[0])); add(ASN1Integer(rs[1])) })
        val certificate = DERSequence(ASN1EncodableVector().apply {
            add(tbs)
            add(algorithm)
            add(DERBitString(signature.encoded))
        })
        return Certificate.getInstance(certificate).encoded
    }

    private fun u16(value: Int) = byteArrayOf((value ushr 8).toByte(), value.toByte())

    private fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02x".format(it.toInt() and 0xFF) }

    companion object {
        /** Quiet time after which the chip sleeps again. */
        const val IDLE_MILLIS = 200L
    }
}
