@file:JvmName("DataElementCodec")

package com.evvelin.xcertplay.usbbt

import java.io.ByteArrayOutputStream
import java.util.UUID

/*
 * The SDP data-element wire form: a header byte of type (high 5 bits) and size index (low 3
 * bits), then an optional 1/2/4-byte length, then the data, all big-endian.
 * Types: 0 nil, 1 unsigned int, 2 signed int, 3 UUID, 4 text, 5 boolean, 6 sequence,
 * 7 alternative, 8 URL. Size index 0..4 is 1, 2, 4, 8, 16 bytes; 5..7 is a 1, 2, 4-byte length.
 */

/** The Bluetooth base UUID's low half; short UUIDs widen onto it. */
private const val BASE_UUID_LSB = -0x7fffff7fa064cb05L

/** The 16 bytes of [uuid], most significant first. */
fun uuidBigEndian(uuid: UUID): ByteArray {
    val out = ByteArray(16)
    for (i in 0 until 8) {
        out[i] = (uuid.mostSignificantBits ushr (56 - 8 * i)).toByte()
        out[8 + i] = (uuid.leastSignificantBits ushr (56 - 8 * i)).toByte()
    }
    return out
}

/** Writes [this] element in its wire form to [out]. */
fun DataElement.encodeTo(out: ByteArrayOutputStream) {
    when (this) {
        is DataElement.Nil -> out.write(0x00)
        is DataElement.Bool -> {
            out.write((5 shl 3) or 0)
            out.write(if (value) 1 else 0)
        }
        is DataElement.UInt -> {
            out.write((1 shl 3) or sizeIndex(bytes))
            for (i in bytes - 1 downTo 0) out.write((if (i >= 8) 0L else value ushr (8 * i)).toInt() and 0xFF)
        }
        is DataElement.Uuid -> {
            out.write((3 shl 3) or sizeIndex(bytes))
            when (bytes) {
                // Short forms carry bits 96..127 (4 bytes) or 96..111 (2 bytes) of the full UUID.
                2, 4 -> {
                    val short = uuid.mostSignificantBits ushr 32
                    for (i in bytes - 1 downTo 0) out.write((short ushr (8 * i)).toInt() and 0xFF)
                }
                else -> out.write(uuidBigEndian(uuid))
            }
        }
        is DataElement.Text -> writeVariable(out, 4, value)
        is DataElement.Sequence -> writeVariable(out, 6, encodeAll(items))
        is DataElement.Alternative -> writeVariable(out, 7, encodeAll(items))
    }
}

private fun encodeAll(items: List<*>): ByteArray {
    val body = ByteArrayOutputStream()
    for (item in items) (item as DataElement).encodeTo(body)
    return body.toByteArray()
}

private fun sizeIndex(bytes: Int): Int =
    when (bytes) {
        1 -> 0
        2 -> 1
        4 -> 2
        8 -> 3
        16 -> 4
        else -> throw IllegalArgumentException("data element size $bytes")
    }

/** Header with the shortest length field that holds [data]'s size, then the data. */
private fun writeVariable(out: ByteArrayOutputStream, type: Int, data: ByteArray) {
    val n = data.size
    when {
        n <= 0xFF -> {
            out.write((type shl 3) or 5)
            out.write(n)
        }
        n <= 0xFFFF -> {
            out.write((type shl 3) or 6)
            out.write(n ushr 8)
            out.write(n and 0xFF)
        }
        else -> {
            out.write((type shl 3) or 7)
            for (shift in intArrayOf(24, 16, 8, 0)) out.write((n ushr shift) and 0xFF)
        }
    }
    out.write(data)
}

private fun readBig(bytes: ByteArray, off: Int, n: Int): Long {
    if (off < 0 || off + n > bytes.size) throw Sdp.Malformed("short")
    var v = 0L
    for (i in 0 until n) v = (v shl 8) or (bytes[off + i].toLong() and 0xFF)
    return v
}

/**
 * Decodes the element starting at [off] in [bytes]; returns it with the offset just past it.
 * Signed integers come back as [DataElement.UInt] of the same width and URLs as [DataElement.Text].
 */
@Throws(Sdp.Malformed::class)
fun decode(off: Int, bytes: ByteArray): Pair<DataElement, Int> {
    val header = readBig(bytes, off, 1).toInt()
    val type = header ushr 3
    val sizeIndex = header and 7
    var pos = off + 1
    val size: Int =
        when (sizeIndex) {
            0 -> if (type == 0) 0 else 1
            1 -> 2
            2 -> 4
            3 -> 8
            4 -> 16
            5 -> readBig(bytes, pos, 1).toInt().also { pos += 1 }
            6 -> readBig(bytes, pos, 2).toInt().also { pos += 2 }
            else -> readBig(bytes, pos, 4).also { pos += 4 }.let {
                if (it > Int.MAX_VALUE) throw Sdp.Malformed("length") else it.toInt()
            }
        }
    val end = pos + size
    if (end > bytes.size || end < pos) throw Sdp.Malformed("short")
    val element: DataElement =
        when (type) {
            0 -> DataElement.Nil.INSTANCE
            1, 2 -> {
                if (sizeIndex > 4) throw Sdp.Malformed("integer size")
                // A 16-byte integer keeps its low 64 bits.
                DataElement.UInt(size, readBig(bytes, end - minOf(size, 8), minOf(size, 8)))
            }
            3 ->
                when (size) {
                    2, 4 -> DataElement.Uuid(UUID((readBig(bytes, pos, size) shl 32) or 0x1000L, BASE_UUID_LSB), size)
                    16 -> DataElement.Uuid(UUID(readBig(bytes, pos, 8), readBig(bytes, pos + 8, 8)), 16)
                    else -> throw Sdp.Malformed("uuid size")
                }
            4, 8 -> {
                if (sizeIndex < 5) throw Sdp.Malformed("text size")
                DataElement.Text(bytes.copyOfRange(pos, end))
            }
            5 -> {
                if (size != 1) throw Sdp.Malformed("bool size")
                DataElement.Bool(bytes[pos].toInt() != 0)
            }
            6, 7 -> {
                if (sizeIndex < 5) throw Sdp.Malformed("container size")
                val items = ArrayList<DataElement>()
                var at = pos
                while (at < end) {
                    val (item, next) = decode(at, bytes)
                    if (next > end) throw Sdp.Malformed("element overruns its container")
                    items.add(item)
                    at = next
                }
                if (type == 6) DataElement.Sequence(items) else DataElement.Alternative(items)
            }
            else -> throw Sdp.Malformed("type $type")
        }
    return element to end
}

/**
 * ServiceSearchAttributeRequest (PDU 0x06) for [uuid], asking for every attribute, with the
 * continuation state [cont] from the previous response (empty on the first request).
 */
fun searchAttributeRequest(tid: Int, uuid: UUID, cont: ByteArray): ByteArray {
    val params = ByteArrayOutputStream()
    params.write(DataElement.Sequence(DataElement.Uuid(uuid, 16)).encode())
    // Maximum attribute byte count per response.
    params.write(0xFF)
    params.write(0xFF)
    params.write(DataElement.Sequence(DataElement.UInt(4, 0x0000FFFFL)).encode())
    params.write(cont.size)
    params.write(cont)
    val p = params.toByteArray()
    return byteArrayOf(0x06, (tid ushr 8).toByte(), tid.toByte(), (p.size ushr 8).toByte(), p.size.toByte()) + p
}
