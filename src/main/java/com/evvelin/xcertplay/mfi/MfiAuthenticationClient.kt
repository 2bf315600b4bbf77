package com.evvelin.xcertplay.mfi

import com.evvelin.xcertplay.transport.I2cTransport
import com.evvelin.xcertplay.transport.I2cTransportException
import java.io.IOException

/**
 * The MFi authentication coprocessor found on the I2C bus at [address7Bit], driven through its
 * registers: 0x00 device version, 0x02/0x03 authentication protocol version, 0x10 control and
 * status, 0x11/0x12 signature length and data, 0x20/0x21 challenge length and data, 0x30/0x31
 * certificate length and data. A register is read by writing its number, then reading in a
 * second transaction. The chip sleeps between commands and refuses (NACKs) the first transfer
 * that wakes it, so each transfer is retried a few times.
 */
class MfiAuthenticationClient(val transport: I2cTransport, val address7Bit: Int) : MfiAuthenticator {

    /** Device version register: 5 for the 2.0C coprocessor, 7 for the 3.0 one. */
    @Throws(IOException::class)
    fun deviceVersion(): Int = readRegister(REG_DEVICE_VERSION, 1)[0].toInt() and 0xFF

    @Throws(IOException::class)
    fun protocolMajor(): Int = readRegister(REG_PROTOCOL_MAJOR, 1)[0].toInt() and 0xFF

    /** The 3.0 coprocessor (protocol 3 and up) carries the newer certificate kind. */
    @Throws(IOException::class)
    override fun certificateType(): MfiCertificateType =
        if (protocolMajor() >= 3) MfiCertificateType.BAA else MfiCertificateType.MFI

    @Throws(IOException::class)
    override fun certificate(): ByteArray {
        val length = u16(readRegister(REG_CERTIFICATE_LENGTH, 2))
        if (length == 0) throw IOException("MFi coprocessor at 0x${address7Bit.toString(16)} holds no certificate")
        return readRegister(REG_CERTIFICATE_DATA, length)
    }

    @Throws(IOException::class)
    override fun signChallenge(challenge: ByteArray): ByteArray {
        require(challenge.isNotEmpty() && challenge.size <= 0xFFFF) { "challenge must be 1..65535 bytes" }
        writeRegister(REG_CHALLENGE_LENGTH, byteArrayOf((challenge.size ushr 8).toByte(), challenge.size.toByte()))
        writeRegister(REG_CHALLENGE_DATA, challenge)
        writeRegister(REG_CONTROL, byteArrayOf(CONTROL_START_SIGNATURE))
        // Bits 4..6 of the status register report the result of the last command; 1 means the
        // signature is ready. Bit 7 reports an error, whose code register 0x05 holds.
        val deadline = System.nanoTime() + SIGNATURE_TIMEOUT_NANOS
        while (true) {
            val status = readRegister(REG_CONTROL, 1)[0].toInt() and 0xFF
            val result = (status ushr 4) and 0x07
            if (result == 1) break
            if (status and 0x80 != 0 || result > 1) {
                val error = readRegister(REG_ERROR_CODE, 1)[0].toInt() and 0xFF
                throw IOException("MFi signature failed: status=0x${status.toString(16)} error=0x${error.toString(16)}")
            }
            if (System.nanoTime() >= deadline) throw IOException("MFi signature timed out")
            sleep(POLL_MILLIS)
        }
        val length = u16(readRegister(REG_SIGNATURE_LENGTH, 2))
        if (length == 0) throw IOException("MFi coprocessor returned an empty signature")
        return readRegister(REG_SIGNATURE_DATA, length)
    }

    @Throws(IOException::class)
    private fun readRegister(register: Int, length: Int): ByteArray {
        retrying { transport.transaction(address7Bit, byteArrayOf(register.toByte()), 0) }
        val data = retrying { transport.transaction(address7Bit, ByteArray(0), length) }
        if (data.size != length) {
            throw IOException("MFi register 0x${register.toString(16)}: expected $length bytes, got ${data.size}")
        }
        return data
    }

    @Throws(IOException::class)
    private fun writeRegister(register: Int, value: ByteArray) {
        retrying { transport.transaction(address7Bit, byteArrayOf(register.toByte()) + value, 0) }
    }

    // Only a NACK from the chip (asleep or busy) is retried; a missing device fails at once.
    private fun <T> retrying(transfer: () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return transfer()
            } catch (error: I2cTransportException.Nack) {
                attempt += 1
                if (attempt >= WAKE_ATTEMPTS) throw error
                sleep(POLL_MILLIS)
            }
        }
    }

    private fun sleep(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("interrupted talking to the MFi coprocessor", error)
        }
    }

    private fun u16(bytes: ByteArray): Int = ((bytes[0].toInt() and 0xFF) shl 8) or (bytes[1].toInt() and 0xFF)

    private companion object {
        const val REG_DEVICE_VERSION = 0x00
        const val REG_PROTOCOL_MAJOR = 0x02
        const val REG_ERROR_CODE = 0x05
        const val REG_CONTROL = 0x10
        const val REG_SIGNATURE_LENGTH = 0x11
        const val REG_SIGNATURE_DATA = 0x12
        const val REG_CHALLENGE_LENGTH = 0x20
        const val REG_CHALLENGE_DATA = 0x21
        const val REG_CERTIFICATE_LENGTH = 0x30
        const val REG_CERTIFICATE_DATA = 0x31
        const val CONTROL_START_SIGNATURE: Byte = 1
        const val WAKE_ATTEMPTS = 10
        const val POLL_MILLIS = 5L
        const val SIGNATURE_TIMEOUT_NANOS = 2_000_000_000L
    }
}
