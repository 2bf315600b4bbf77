/*
 * Checks the ChaCha20-Poly1305 helpers: the nonce layout, a seal and open round trip with
 * associated data, and that a changed tag byte makes opening throw.
 */
package com.evvelin.xcertplay.airplay

import org.bouncycastle.crypto.InvalidCipherTextException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class AirPlayCryptoTest {
    @Test
    fun sealOpenRoundTripAndTamperedTagFails() {
        val key = ByteArray(32) { it.toByte() }
        // The 12-byte nonce is four zero bytes followed by the 64-bit counter in little-endian
        // order, so 0x102 gives 02 01 and then zeros.
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0, 0), AirPlayCrypto.nonce64(0x102))
        val aad = byteArrayOf(5, 0)
        val sealed = AirPlayCrypto.chachaSeal(key, AirPlayCrypto.nonce64(7), "hello".toByteArray(), aad)
        // The ciphertext has the plaintext's length, and the 16-byte tag is appended.
        assertEquals(5 + 16, sealed.size)
        assertArrayEquals("hello".toByteArray(), AirPlayCrypto.chachaOpen(key, AirPlayCrypto.nonce64(7), sealed, aad))
        sealed[sealed.size - 1] = (sealed[sealed.size - 1] + 1).toByte()
        val failed = runCatching { AirPlayCrypto.chachaOpen(key, AirPlayCrypto.nonce64(7), sealed, aad) }
        assertEquals(InvalidCipherTextException::class.java, failed.exceptionOrNull()?.javaClass)
    }
}
