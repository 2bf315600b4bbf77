package com.evvelin.xcertplay.airplay

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/** ChaCha20-Poly1305 (16-byte tag appended to the ciphertext) for the AirPlay control channel. */
object AirPlayCrypto {
    /** The 12-byte nonce for a frame counter: four zero bytes, then the counter little-endian. */
    @JvmStatic
    fun nonce64(counter: Long): ByteArray {
        val nonce = ByteArray(12)
        for (i in 0 until 8) nonce[4 + i] = (counter ushr (8 * i)).toByte()
        return nonce
    }

    /** Encrypts [plaintext] and returns the ciphertext followed by the tag. */
    @JvmStatic
    @Throws(InvalidCipherTextException::class)
    fun chachaSeal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray =
        run(true, key, nonce, plaintext, aad)

    /** Checks the tag at the end of [ciphertext] and returns the plaintext. */
    @JvmStatic
    @Throws(InvalidCipherTextException::class)
    fun chachaOpen(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray): ByteArray =
        run(false, key, nonce, ciphertext, aad)

    private fun run(encrypt: Boolean, key: ByteArray, nonce: ByteArray, input: ByteArray, aad: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val out = ByteArray(cipher.getOutputSize(input.size))
        val len = cipher.processBytes(input, 0, input.size, out, 0)
        cipher.doFinal(out, len)
        return out
    }
}
