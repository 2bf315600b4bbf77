/*
 * Runs MfiAuthenticationClient against FakeChip, an in-memory register file reached through
 * I2cTransport. The client reads the certificate length and then the certificate, and maps
 * register 0x02 to a certificate type. To sign, it writes the challenge and its length, starts
 * signing through register 0x10 and reads the signature back.
 */
package com.evvelin.xcertplay.mfi

import com.evvelin.xcertplay.transport.I2cNackKind
import com.evvelin.xcertplay.transport.I2cTransport
import com.evvelin.xcertplay.transport.I2cTransportException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MfiAuthenticationClientTest {
    /** A coprocessor at 0x11 that sleeps through the first transfer and signs by reversing. */
    private class FakeChip : I2cTransport {
        val registers = HashMap<Int, ByteArray>()
        var pointer = 0
        var asleep = true

        /**
         * A write's first byte moves the register pointer, and any further bytes become that
         * register's value. A read returns the pointed register, padded or cut to readLength.
         */
        override fun transaction(address7: Int, write: ByteArray, readLength: Int): ByteArray {
            if (address7 != 0x11) throw I2cTransportException.Nack("no device", I2cNackKind.ADDRESS)
            // The first transfer fails with a REMOTE NACK, so the client must retry before it gets
            // anything.
            if (asleep) {
                asleep = false
                throw I2cTransportException.Nack("waking", I2cNackKind.REMOTE)
            }
            if (write.isNotEmpty()) {
                pointer = write[0].toInt()
                if (write.size > 1) {
                    registers[pointer] = write.copyOfRange(1, write.size)
                    // Writing 1 to 0x10 signs at once: the reversed challenge goes to 0x12, its
                    // length as two bytes goes to 0x11, and the value 0x10 goes to register 0x10.
                    if (pointer == 0x10 && write[1].toInt() == 1) {
                        val challenge = registers[0x21]!!
                        registers[0x12] = challenge.reversedArray()
                        registers[0x11] = byteArrayOf(0, challenge.size.toByte())
                        registers[0x10] = byteArrayOf(0x10)
                    }
                }
            }
            return (registers[pointer] ?: ByteArray(0)).copyOf(readLength)
        }
    }

    @Test
    fun readsTheCertificateByItsLengthAndSignsAfterTheStatusReportsSuccess() {
        val chip = FakeChip()
        chip.registers[0x02] = byteArrayOf(3)
        chip.registers[0x30] = byteArrayOf(0, 3)
        chip.registers[0x31] = byteArrayOf(7, 8, 9)
        val client = MfiAuthenticationClient(chip, 0x11)
        assertArrayEquals(byteArrayOf(7, 8, 9), client.certificate())
        assertEquals(MfiCertificateType.BAA, client.certificateType())
        assertArrayEquals(byteArrayOf(3, 2, 1), client.signChallenge(byteArrayOf(1, 2, 3)))
        // The challenge length is stored big-endian in register 0x20.
        assertArrayEquals(byteArrayOf(0, 3), chip.registers[0x20])
    }
}
