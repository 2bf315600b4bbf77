package com.evvelin.xcertplay.airplay

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ControlCipherTest {
    @Test
    fun framesSealedOneWayOpenTheOtherWayAndAPartialTailWaits() {
        val k1 = ByteArray(32) { 1 }
        val k2 = ByteArray(32) { 2 }
        val ours = ControlCipher(k1, k2)
        val theirs = ControlCipher(k2, k1)
        val message = ByteArray(20000) { it.toByte() }
        // 20000 bytes go out as frames of 16384 and 3616 plaintext bytes, each with 2 + 16 bytes.
        val wire = ours.encrypt(message)
        assertEquals(20000 + 2 * 18, wire.size)
        val partial = theirs.decrypt(wire.copyOf(wire.size - 5))
        assertArrayEquals(message.copyOf(16384), partial.data)
        assertEquals(3616 + 18 - 5, partial.rest.size)
        val done = theirs.decrypt(partial.rest + wire.copyOfRange(wire.size - 5, wire.size))
        assertArrayEquals(message.copyOfRange(16384, 20000), done.data)
        assertEquals(0, done.rest.size)
        assertArrayEquals("ok".toByteArray(), ours.decrypt(theirs.encrypt("ok".toByteArray())).data)
    }
}
