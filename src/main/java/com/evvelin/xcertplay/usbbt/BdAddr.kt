package com.evvelin.xcertplay.usbbt

/**
 * A Bluetooth device address, stored as the low 48 bits of a long.
 *
 * [toString] is the conventional "AA:BB:CC:DD:EE:FF" form (most significant octet
 * first). HCI puts addresses on the wire least-significant-octet first, so
 * [toLittleEndian] exists to bridge the two orderings.
 */
class BdAddr(val value: Long) {
    init {
        // Only 48 bits are meaningful, so negative values and anything at or above 2^48 are
        // rejected here rather than silently truncated.
        require(value in 0L until (1L shl 48)) { "BD_ADDR out of range" }
    }

    override fun toString(): String = (5 downTo 0).joinToString(":") { byte ->
        "%02X".format((value ushr (byte * 8)) and 0xffL)
    }

    /**
     * Index 0 holds the lowest octet, so 12:34:56:78:9A:BC becomes BC 9A 78 56 34 12.
     */
    fun toLittleEndian(): ByteArray = ByteArray(6) { index ->
        ((value ushr (index * 8)) and 0xffL).toByte()
    }

    /**
     * The full 48-bit address as twelve uppercase hex digits, usable as a stable key.
     */
    fun key(): String = "%012X".format(value)

    /**
     * Short token derived from the address. It is not reversible to the
     * address, so it may be shown where the full address must not appear.
     */
    fun redacted(): String {
        val mixed = value xor (value ushr 24)
        // Folds all 48 bits into 16, so distinct addresses can share the same token.
        val fingerprint = (mixed xor (mixed ushr 32)).toInt() and 0xffff
        return "bdaddr#%04x".format(fingerprint)
    }

    override fun equals(other: Any?): Boolean = other is BdAddr && value == other.value

    override fun hashCode(): Int = (value xor (value ushr 32)).toInt()
}
