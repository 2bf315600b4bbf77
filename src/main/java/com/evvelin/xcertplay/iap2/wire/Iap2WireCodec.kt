/*
 * Reads unsigned big-endian values from a byte array at an offset, masking each byte so sign
 * extension does not leak in.
 */
package com.evvelin.xcertplay.iap2.wire

object Iap2WireCodec {
    fun readU8(bytes: ByteArray, offset: Int = 0): Int = bytes[offset].toInt() and 0xFF

    // Big-endian unsigned 64-bit read.
    fun readU64(bytes: ByteArray, offset: Int = 0): Long {
        var value = 0L
        for (i in 0 until 8) value = (value shl 8) or (bytes[offset + i].toLong() and 0xFF)
        return value
    }
}
