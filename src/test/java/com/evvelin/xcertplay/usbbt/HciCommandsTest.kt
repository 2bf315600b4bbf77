package com.evvelin.xcertplay.usbbt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class HciCommandsTest {
    @Test
    fun commandsAreLittleEndianOpcodeLengthParamsAndNamesCutAtCodePoints() {
        val reply = HciCommands.command(HciCommands.USER_CONFIRMATION_REQUEST_REPLY, byteArrayOf(1, 2, 3, 4, 5, 6))
        assertArrayEquals(byteArrayOf(0x2C, 0x04, 6, 1, 2, 3, 4, 5, 6), reply)
        assertArrayEquals(byteArrayOf(0x03, 0x0C, 0), HciCommands.command(HciCommands.RESET))
        // "é" is 2 bytes and "€" 3 in UTF-8: the euro sign does not fit in 4 bytes and is not split.
        assertEquals("aé", String(HciCommands.utf8Prefix(4, "aé€"), Charsets.UTF_8))
    }
}
