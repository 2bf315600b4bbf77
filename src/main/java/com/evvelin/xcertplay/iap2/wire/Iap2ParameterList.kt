/*
 * Serializes an ordered list of parameters into one message body and reads such a body back into a
 * list, so encode and parse invert each other for valid input. Equality and hashing depend only on
 * the parameter list, and lookup by id returns the earliest match.
 */
package com.evvelin.xcertplay.iap2.wire

import java.io.ByteArrayOutputStream

// Contiguous IAP2 parameter-list entries: each entry is a u16 length (header included),
// a u16 parameter id and the payload.
class Iap2ParameterList(val parameters: List<Iap2Parameter>) {
    fun encode(): ByteArray {
        val body = ByteArrayOutputStream()
        for (parameter in parameters) {
            val id = parameter.id
            val payload = parameter.bytes
            require(id in 0..0xFFFF) { "CSM parameter id must fit in u16" }
            // 65531 is the largest u16 length, 65535, minus the 4-byte header.
            require(payload.size <= 65531) {
                "CSM parameter payload exceeds 65531 bytes"
            }
            val length = 4 + payload.size
            val encoded = ByteArray(length)
            encoded[0] = ((length ushr 8) and 0xFF).toByte()
            encoded[1] = (length and 0xFF).toByte()
            encoded[2] = ((id ushr 8) and 0xFF).toByte()
            encoded[3] = (id and 0xFF).toByte()
            payload.copyInto(encoded, 4)
            // The running total is checked before each write. With 65500 bytes already written, a
            // 40-byte entry fails because only 29 bytes remain, and the exception discards the
            // whole encoding.
            require(length <= 65529 - body.size()) {
                "Encoded CSM parameters exceed the 65529-byte message body limit"
            }
            body.write(encoded)
        }
        return body.toByteArray()
    }

    override fun equals(other: Any?): Boolean =
        other is Iap2ParameterList && parameters == other.parameters

    /**
     * When ids repeat, only the earliest matching entry is returned.
     */
    fun first(parameterId: Int): Iap2Parameter? = parameters.firstOrNull { it.id == parameterId }

    override fun hashCode(): Int = parameters.hashCode()

    companion object {
        /**
         * Decodes the entries that [encode] writes. An entry whose length is below its 4-byte
         * header or runs past the end, or a tail too short for a header, is refused.
         */
        @JvmStatic
        @Throws(Iap2ProtocolException::class)
        fun parse(body: ByteArray): Iap2ParameterList {
            val parameters = ArrayList<Iap2Parameter>()
            var offset = 0
            while (offset < body.size) {
                if (body.size - offset < 4) {
                    throw Iap2ProtocolException("Truncated CSM parameter header at offset $offset", null)
                }
                // Both header fields are read big-endian, matching encode.
                val length = ((body[offset].toInt() and 0xFF) shl 8) or (body[offset + 1].toInt() and 0xFF)
                val id = ((body[offset + 2].toInt() and 0xFF) shl 8) or (body[offset + 3].toInt() and 0xFF)
                // Without the lower bound, a zero length would leave offset unchanged and loop
                // forever.
                if (length < 4 || length > body.size - offset) {
                    throw Iap2ProtocolException("Bad CSM parameter length $length at offset $offset", null)
                }
                parameters.add(Iap2Parameter(id, body.copyOfRange(offset + 4, offset + length)))
                offset += length
            }
            return Iap2ParameterList(parameters)
        }
    }
}
