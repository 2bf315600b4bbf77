package com.evvelin.xcertplay.airplay

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ControlCipherTest {
    private val k1 = ByteArray(32) { 1 }
    private val k2 = ByteArray(32) { 2 }

    @Test
    fun framesSealedOneWayOpenTheOtherWayAndAPartialTailWaits() {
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

    /** ChaCha20-Poly1305 as the iPhone opens a frame: nonce = 4 zero bytes + the 64-bit counter, little-endian. */
    private fun open(key: ByteArray, counter: Long, frame: ByteArray): ByteArray {
        val nonce = ByteArray(12).also { for (i in 0 until 8) it[4 + i] = (counter ushr (8 * i)).toByte() }
        val cipher = ChaCha20Poly1305()
        cipher.init(false, AEADParameters(KeyParameter(key), 128, nonce, frame.copyOf(2)))
        val out = ByteArray(cipher.getOutputSize(frame.size - 2))
        cipher.doFinal(out, cipher.processBytes(frame, 2, frame.size - 2, out, 0))
        return out
    }

    @Test
    fun eachFrameTakesTheNextNonceOfItsOwnDirectionAndARepeatedFrameIsRefused() {
        val ours = ControlCipher(k1, k2)
        val theirs = ControlCipher(k2, k1)
        // Reading moves only the read counter: our first frames still count from 0.
        ours.decrypt(theirs.encrypt(ByteArray(3)))
        val first = ours.encrypt(byteArrayOf(1))
        val second = ours.encrypt(ByteArray(16385) { 2 })
        assertArrayEquals(byteArrayOf(1), open(k2, 0, first))
        assertArrayEquals(ByteArray(16384) { 2 }, open(k2, 1, second.copyOf(2 + 16384 + 16)))
        assertArrayEquals(byteArrayOf(2), open(k2, 2, second.copyOfRange(2 + 16384 + 16, second.size)))

        // The reader's counter has moved on past a frame it opened, so the same frame again fails.
        val reader = ControlCipher(k2, k1)
        reader.decrypt(first)
        val replayed = runCatching { reader.decrypt(first) }
        assertEquals(InvalidCipherTextException::class.java, replayed.exceptionOrNull()?.javaClass)
    }
}
