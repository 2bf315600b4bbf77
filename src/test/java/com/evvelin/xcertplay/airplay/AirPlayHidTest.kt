/*
 * Checks that the HID report descriptors declare exactly as many input bits as the reports that
 * are sent, and checks the byte layout of the knob report.
 */
package com.evvelin.xcertplay.airplay

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class AirPlayHidTest {
    /** Input bits a descriptor declares: Report Size x Report Count at each Input item. */
    private fun inputBits(descriptor: ByteArray): Int {
        var size = 0
        var count = 0
        var bits = 0
        var i = 0
        while (i < descriptor.size) {
            val prefix = descriptor[i].toInt() and 0xff
            // The low two bits of a short-item prefix give the data length, where 3 means 4 bytes.
            // The data is read little-endian.
            val length = when (prefix and 3) { 3 -> 4; else -> prefix and 3 }
            var value = 0
            for (j in 0 until length) value = value or ((descriptor[i + 1 + j].toInt() and 0xff) shl (8 * j))
            // Tags are masked with 0xfc: 0x74 is Report Size, 0x94 is Report Count, and each 0x80
            // Input adds size times count. For example, size 8 and count 6 add 48 bits.
            when (prefix and 0xfc) {
                0x74 -> size = value
                0x94 -> count = value
                0x80 -> bits += size * count
            }
            i += 1 + length
        }
        return bits
    }

    @Test
    fun descriptorsDeclareTheReportsThatAreSent() {
        // Two 6-byte touch slots, the 4-byte knob report and the one-byte button reports.
        assertEquals(12 * 8, inputBits(AirPlayHid.touchDescriptor(1280, 720)))
        assertEquals(AirPlayKnobState().report().size * 8, inputBits(AirPlayHid.KNOB_DESCRIPTOR))
        assertEquals(8, inputBits(AirPlayHid.MEDIA_BUTTONS_DESCRIPTOR))
        assertEquals(8, inputBits(AirPlayHid.TELEPHONY_BUTTONS_DESCRIPTOR))
    }

    @Test
    fun knobReportPacksButtonsThenSignedAxes() {
        // Select and back together set the first byte to 5, y gives 1, and wheel -1 is stored as
        // the signed byte -1.
        assertArrayEquals(byteArrayOf(5, 0, 1, -1), AirPlayKnobState(select = true, back = true, y = 1, wheel = -1).report())
        assertArrayEquals(ByteArray(4), AirPlayKnobState().report())
    }
}
