/*
 * Encodes RFCOMM frames and multiplexer control messages as byte arrays. build lays out address,
 * control, length, an optional credit octet, the information field and a trailing FCS from the
 * table-driven CRC. Frame, Pn and Mcc are value holders; Frame and Mcc compare their arrays by
 * content. The CRC table is built once and is the only shared state.
 */
package com.evvelin.xcertplay.usbbt

/**
 * RFCOMM frame codec (TS 07.10). Pure — no Android, no sockets.
 */
object RfcommFrames {
    const val SABM = 0x2F
    const val DISC = 0x43
    const val UIH = 0xEF

    /**
     * Each entry is a byte's remainder after eight reflected shift-and-xor steps, so fcs consumes
     * a whole byte per lookup.
     */
    private val CRC_TABLE = IntArray(256) { i ->
        var r = i
        repeat(8) { r = if (r and 1 != 0) (r ushr 1) xor 0xE0 else r ushr 1 }
        r
    }

    /**
     * FCS (TS 07.10): CRC-8, polynomial x^8 + x^2 + x + 1
     * reflected (0xE0), preset 0xFF, and the complement of the remainder,
     * over the first [count] bytes.
     */
    fun fcs(count: Int, bytes: ByteArray): Int {
        var r = 0xFF
        for (i in 0 until count) r = CRC_TABLE[r xor (bytes[i].toInt() and 0xFF)]
        // For r in 0..255, 0xFF - r equals r xor 0xFF.
        return 0xFF - r
    }

    data class Frame(
        val dlci: Int,
        val cr: Boolean,
        val type: Int,
        val pf: Boolean,
        val credits: Int?,
        val info: ByteArray
    ) {
        override fun equals(other: Any?) =
            other is Frame && other.dlci == dlci && other.cr == cr && other.type == type &&
                other.pf == pf && other.credits == credits && other.info.contentEquals(info)

        /**
         * cr and pf are left out of the hash; frames that are equal still hash equal.
         */
        override fun hashCode(): Int =
            ((dlci * 31 + type) * 31 + (credits ?: -1)) * 31 + info.contentHashCode()
    }

    fun build(
        dlci: Int,
        type: Int,
        credits: Int?,
        cr: Boolean,
        pf: Boolean,
        info: ByteArray = byteArrayOf()
    ): ByteArray {
        require(dlci in 0..63) { "DLCI" }
        require(info.size <= 0x7FFF) { "RFCOMM information field too long" }
        require(
            credits == null || (type == UIH && credits in 0..255)
        ) { "credits only on UIH" }

        // The low bit (EA) marks a one-octet address, e.g. dlci 2 with cr set gives (2 shl 2) or 2
        // or 1 = 0x0B.
        val address = (dlci shl 2) or (if (cr) 0x02 else 0) or 0x01
        // The 0x10 bit is also set whenever a credit octet follows, e.g. UIH with credits gives
        // 0xFF.
        val control = type or (if (pf || credits != null) 0x10 else 0)
        // Up to 127 bytes use one length octet with EA set (5 gives 0x0B); longer fields use two,
        // e.g. 200 gives 0x90 then 0x01.
        val lengthBytes = if (info.size <= 0x7F) {
            byteArrayOf((info.size shl 1).or(1).toByte())
        } else {
            byteArrayOf(
                (info.size and 0x7F shl 1).toByte(),
                (info.size ushr 7).toByte()
            )
        }
        val header = byteArrayOf(address.toByte(), control.toByte()) + lengthBytes
        // For UIH the FCS covers address and control only; other frames
        // include the length octets as well.
        val fcsLen = if (type == UIH) 2 else header.size
        val fcs = fcs(fcsLen, header)
        // The credit octet sits between header and information and is not covered by the FCS.
        val creditByte = credits?.let { byteArrayOf(it.toByte()) } ?: byteArrayOf()
        return header + creditByte + info + byteArrayOf(fcs.toByte())
    }

    /** A frame without credits, in the argument order the session uses. */
    fun build(dlci: Int, cr: Boolean, type: Int, pf: Boolean, info: ByteArray = byteArrayOf()): ByteArray =
        build(dlci, type, null, cr, pf, info)

    data class Pn(
        val dlci: Int,
        val convergence: Int,
        val priority: Int,
        val frameSize: Int,
        val credits: Int
    )

    data class Mcc(
        val type: Int,
        val command: Boolean,
        val value: ByteArray
    ) {
        override fun equals(other: Any?) =
            other is Mcc && other.type == type && other.command == command && other.value.contentEquals(value)

        override fun hashCode(): Int = ((type * 31 + (if (command) 1 else 0)) * 31) + value.contentHashCode()
    }

    /**
     * Type octet with command bit and EA, e.g. type 8 as a command gives 0x23, then a single
     * length octet with EA set.
     */
    fun mcc(type: Int, command: Boolean, value: ByteArray): ByteArray {
        require(value.size <= 0x7F) { "MCC value too long" }
        return byteArrayOf(((type shl 2) or (if (command) 0x02 else 0) or 0x01).toByte(),
            ((value.size shl 1) or 1).toByte()) + value
    }
}
