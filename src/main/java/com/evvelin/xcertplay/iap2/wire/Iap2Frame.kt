package com.evvelin.xcertplay.iap2.wire

/**
 * One iAP2 control-session message: the start marker 0x4040, a big-endian u16 length of the whole
 * frame, a big-endian u16 message id, then the encoded parameter list.
 */
class Iap2Frame(val messageId: Int, val payload: ByteArray) {
    fun encodedFrame(): ByteArray {
        val length = 6 + payload.size
        val encoded = ByteArray(length)
        encoded[0] = 0x40
        encoded[1] = 0x40
        encoded[2] = ((length ushr 8) and 0xFF).toByte()
        encoded[3] = (length and 0xFF).toByte()
        encoded[4] = ((messageId ushr 8) and 0xFF).toByte()
        encoded[5] = (messageId and 0xFF).toByte()
        payload.copyInto(encoded, 6)
        return encoded
    }
}
