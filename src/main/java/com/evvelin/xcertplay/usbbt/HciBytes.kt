package com.evvelin.xcertplay.usbbt

import java.util.UUID

/*
 * Byte helpers of the host's L2CAP and HCI code. HCI and L2CAP fields are little-endian.
 */

/** The unsigned byte at [offset]. */
internal fun u8(offset: Int, bytes: ByteArray): Int = bytes[offset].toInt() and 0xFF

/** The little-endian 16-bit field at [offset]: 34 12 gives 0x1234. */
internal fun u16(offset: Int, bytes: ByteArray): Int = u8(offset, bytes) or (u8(offset + 1, bytes) shl 8)

/** The little-endian 32-bit field at [offset]: 4E 43 4D 48 gives 0x484D434E. */
internal fun u32(offset: Int, bytes: ByteArray): Int = u16(offset, bytes) or (u16(offset + 2, bytes) shl 16)

/** [value] as four little-endian bytes: 0x00000080 gives 80 00 00 00. */
internal fun le32(value: Int): ByteArray = HciCommands.le16(value) + HciCommands.le16(value ushr 16)

/** The 16-bit Bluetooth UUID [value] (on the base UUID) as a 2-byte SDP UUID element. */
internal fun of16(value: Int): DataElement.Uuid =
    DataElement.Uuid(UUID.fromString("%08x-0000-1000-8000-00805f9b34fb".format(value and 0xFFFF)), 2)

/**
 * Cuts an L2CAP frame into HCI ACL packets for [handle] of at most [maxData] payload bytes each:
 * handle and flags (2 bytes), length (2 bytes), data. The first packet carries the packet boundary
 * flag 0x2000 (first, automatically flushable), the ones after it 0x1000 (continuing fragment).
 */
internal fun fragment(handle: Int, frame: ByteArray, maxData: Int): List<ByteArray> {
    val pieces = ArrayList<ByteArray>()
    var offset = 0
    do {
        val end = minOf(frame.size, offset + maxData)
        val flags = if (offset == 0) 0x2000 else 0x1000
        pieces += HciCommands.le16((handle and 0xFFF) or flags) + HciCommands.le16(end - offset) +
            frame.copyOfRange(offset, end)
        offset = end
    } while (offset < frame.size)
    return pieces
}
