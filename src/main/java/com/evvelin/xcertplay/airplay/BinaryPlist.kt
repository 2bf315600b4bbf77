/*
 * Converts between Kotlin values and the binary property list layout. encode flattens a value tree
 * into a numbered object list, writes each object, then an offset table and a 32-byte trailer.
 * decode reads that trailer first and follows references outward from the top object. Objects are
 * addressed only by index through the offset table, so the reference and offset widths are picked
 * by bytesFor. The encoder never shares objects, so a string repeated in two dictionaries is
 * written twice, and neither direction keeps state between calls.
 */
package com.evvelin.xcertplay.airplay

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Binary property lists ("bplist00"), the body format of the AirPlay control and event channels
 * (Content-Type application/x-apple-binary-plist).
 *
 * Written: Map (String keys; null values are left out), List, Array, ByteArray, String, Boolean,
 * whole numbers (Byte..Long), Float and Double. Read: the same, plus dates (as seconds since 2001,
 * a Double) and UIDs (as Long); dictionaries come back as LinkedHashMap in file order.
 */
object BinaryPlist {
    const val CONTENT_TYPE = "application/x-apple-binary-plist"
    private val MAGIC = "bplist00".toByteArray(Charsets.US_ASCII)

    @JvmStatic
    fun encode(root: Any): ByteArray {
        // An object's index in this list is its reference number; the root lands at 0, which the
        // trailer names as the top object.
        val objects = ArrayList<Any>()
        // Flattened depth-first; each container's references are the indices of its children.
        val refs = HashMap<Int, IntArray>()
        // Returns the new object's index. A container is added before its children, so its index
        // is smaller than theirs. For a map, all keys are flattened before any value, giving the
        // key refs followed by the value refs that the dictionary layout expects.
        fun flatten(value: Any): Int {
            val index = objects.size
            objects.add(value)
            when (value) {
                is Map<*, *> -> {
                    // Entries with a null value are dropped before counting, so the dictionary's
                    // declared size matches the refs written.
                    val entries = value.entries.filter { it.value != null }
                    val out = IntArray(entries.size * 2)
                    // Keys go through toString, so a non-String key such as 5 is written as the
                    // string "5".
                    entries.forEachIndexed { i, e -> out[i] = flatten(e.key.toString()) }
                    entries.forEachIndexed { i, e -> out[entries.size + i] = flatten(e.value!!) }
                    refs[index] = out
                }
                is List<*> -> refs[index] = value.filterNotNull().map { flatten(it) }.toIntArray()
                is Array<*> -> refs[index] = value.filterNotNull().map { flatten(it) }.toIntArray()
            }
            return index
        }
        flatten(root)
        // One width serves every reference: 300 objects need 2 bytes per ref, while 255 or fewer
        // need 1.
        val refSize = bytesFor(objects.size.toLong())
        val out = ByteArrayOutputStream()
        out.write(MAGIC)
        val offsets = LongArray(objects.size)
        // Objects are written in index order, and each one's start position is recorded for the
        // offset table.
        for ((index, value) in objects.withIndex()) {
            offsets[index] = out.size().toLong()
            when (value) {
                is Boolean -> out.write(if (value) 0x09 else 0x08)
                is Byte, is Short, is Int, is Long -> writeInt(out, (value as Number).toLong())
                is Float, is Double -> {
                    // Marker 0x23 is a real of 2^3 = 8 bytes; a Float is widened and also stored
                    // as a double.
                    out.write(0x23)
                    writeBe(out, java.lang.Double.doubleToLongBits((value as Number).toDouble()), 8)
                }
                is ByteArray -> {
                    writeMarker(out, 0x40, value.size)
                    out.write(value)
                }
                is String -> {
                    // Pure ASCII goes out one byte per char under 0x5n. Otherwise the count is in
                    // UTF-16 code units, each taking two bytes under 0x6n; for example "é" becomes
                    // 0x61 0x00 0xE9.
                    if (value.all { it.code < 0x80 }) {
                        writeMarker(out, 0x50, value.length)
                        out.write(value.toByteArray(Charsets.US_ASCII))
                    } else {
                        writeMarker(out, 0x60, value.length)
                        out.write(value.toByteArray(Charsets.UTF_16BE))
                    }
                }
                is Map<*, *> -> {
                    val children = refs.getValue(index)
                    writeMarker(out, 0xD0, children.size / 2)
                    for (child in children) writeBe(out, child.toLong(), refSize)
                }
                is List<*>, is Array<*> -> {
                    val children = refs.getValue(index)
                    writeMarker(out, 0xA0, children.size)
                    for (child in children) writeBe(out, child.toLong(), refSize)
                }
                else -> throw IllegalArgumentException("no plist form for ${value.javaClass.name}")
            }
        }
        val tableOffset = out.size().toLong()
        // Offsets fit in the width needed for the table's own start, since every object begins
        // before the table.
        val offsetSize = bytesFor(tableOffset)
        for (offset in offsets) writeBe(out, offset, offsetSize)
        // Trailer: six unused bytes, the two sizes, then object count, top object and table offset.
        out.write(ByteArray(6))
        out.write(offsetSize)
        out.write(refSize)
        writeBe(out, objects.size.toLong(), 8)
        // The top object is always 0, the root that was flattened first.
        writeBe(out, 0L, 8)
        writeBe(out, tableOffset, 8)
        return out.toByteArray()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun decode(data: ByteArray): Any? {
        // At least the 8-byte header and the 32-byte trailer must be present. Only the first six
        // bytes are compared, so the last two header bytes are accepted whatever they hold.
        if (data.size < MAGIC.size + 32 || !data.copyOfRange(0, 6).contentEquals(MAGIC.copyOfRange(0, 6))) {
            throw IOException("not a binary plist")
        }
        val trailer = data.size - 32
        val offsetSize = data[trailer + 6].toInt() and 0xff
        val refSize = data[trailer + 7].toInt() and 0xff
        val count = readBe(data, trailer + 8, 8)
        val top = readBe(data, trailer + 16, 8)
        val tableOffset = readBe(data, trailer + 24, 8)
        // Rejects widths outside 1 to 8 bytes, an empty object table, a top reference past the
        // count, and an offset table that starts inside the header or runs into the trailer.
        if (offsetSize !in 1..8 || refSize !in 1..8 || count <= 0 || top !in 0 until count ||
            tableOffset < MAGIC.size || tableOffset + count * offsetSize > trailer
        ) throw IOException("bad binary plist trailer")
        // Turns a reference into a byte position through the offset table; each object must start
        // after the header and before the trailer.
        fun offsetOf(ref: Long): Int {
            if (ref !in 0 until count) throw IOException("plist reference $ref out of range")
            val offset = readBe(data, (tableOffset + ref * offsetSize).toInt(), offsetSize)
            if (offset < MAGIC.size || offset >= trailer) throw IOException("plist offset $offset out of range")
            return offset.toInt()
        }
        fun read(ref: Long, depth: Int): Any? {
            // Caps recursion so that a deeply nested or self-referencing body fails with
            // IOException instead of exhausting the stack.
            if (depth > 64) throw IOException("plist nested too deep")
            var pos = offsetOf(ref)
            val marker = data[pos].toInt() and 0xff
            pos++
            val high = marker ushr 4
            var length = marker and 0x0f
            // A count of 15 is followed by an int object that holds the real count.
            if (high in setOf(0x4, 0x5, 0x6, 0xA, 0xD) && length == 0x0f) {
                val intMarker = data[pos].toInt() and 0xff
                val size = 1 shl (intMarker and 0x0f)
                length = readBe(data, pos + 1, size).toInt()
                pos += 1 + size
            }
            // Checks that the current object's payload ends before the trailer; a negative length
            // from an extended count also fails here.
            fun need(bytes: Long) {
                if (length < 0 || pos + bytes > trailer) throw IOException("plist object past its end")
            }
            return when (high) {
                // Only 0x08 and 0x09 carry values; other singletons such as 0x00 read as null.
                0x0 -> when (marker) {
                    0x08 -> false
                    0x09 -> true
                    else -> null
                }
                0x1 -> {
                    // The low nibble is log2 of the width, so 0x11 reads 2 bytes and 0x13 reads 8.
                    val size = 1 shl length
                    need(size.toLong())
                    val value = readBe(data, pos, size)
                    // One- to four-byte ints are unsigned; eight bytes are signed.
                    value
                }
                0x2 -> {
                    val size = 1 shl length
                    need(size.toLong())
                    if (size == 4) java.lang.Float.intBitsToFloat(readBe(data, pos, 4).toInt()).toDouble()
                    else java.lang.Double.longBitsToDouble(readBe(data, pos, 8))
                }
                0x3 -> {
                    need(8)
                    java.lang.Double.longBitsToDouble(readBe(data, pos, 8))
                }
                0x4 -> {
                    need(length.toLong())
                    data.copyOfRange(pos, pos + length)
                }
                0x5 -> {
                    need(length.toLong())
                    String(data, pos, length, Charsets.US_ASCII)
                }
                0x6 -> {
                    need(length * 2L)
                    String(data, pos, length * 2, Charsets.UTF_16BE)
                }
                // For a UID, the low nibble is one less than its byte count.
                0x8 -> {
                    need(length + 1L)
                    readBe(data, pos, length + 1)
                }
                0xA -> {
                    need(length.toLong() * refSize)
                    val list = ArrayList<Any?>(length)
                    for (i in 0 until length) list.add(read(readBe(data, pos + i * refSize, refSize), depth + 1))
                    list
                }
                0xD -> {
                    need(length * 2L * refSize)
                    val map = LinkedHashMap<String, Any?>()
                    for (i in 0 until length) {
                        // Keys are converted with toString; a repeated key keeps its first
                        // position in the LinkedHashMap but takes the later value.
                        val key = read(readBe(data, pos + i * refSize, refSize), depth + 1).toString()
                        map[key] = read(readBe(data, pos + (length + i) * refSize, refSize), depth + 1)
                    }
                    map
                }
                else -> throw IOException("unknown plist marker 0x%02x".format(marker))
            }
        }
        return read(top, 0)
    }

    /**
     * Returns the smallest of 1, 2, 4 or 8 bytes that holds max, for example 255 gives 1, 256
     * gives 2 and 70000 gives 4.
     */
    private fun bytesFor(max: Long): Int = when {
        max < 0x100 -> 1
        max < 0x10000 -> 2
        max < 0x100000000L -> 4
        else -> 8
    }

    private fun writeMarker(out: ByteArrayOutputStream, kind: Int, count: Int) {
        // Counts 0 to 14 fit in the marker's low nibble. From 15 on, the nibble is 0x0f and the
        // count follows as an int object, the form decode reads back.
        if (count < 15) {
            out.write(kind or count)
        } else {
            out.write(kind or 0x0f)
            writeInt(out, count.toLong())
        }
    }

    private fun writeInt(out: ByteArrayOutputStream, value: Long) {
        // Negative values always take eight bytes, the only signed width.
        val size = if (value < 0) 8 else bytesFor(value)
        // The marker is 0x10 ORed with log2 of the width: 300 needs 2 bytes, so it is written as
        // 0x11 0x01 0x2C.
        out.write(0x10 or Integer.numberOfTrailingZeros(size))
        writeBe(out, value, size)
    }

    private fun writeBe(out: ByteArrayOutputStream, value: Long, size: Int) {
        // Writes big-endian, most significant byte first, keeping only the low size bytes of
        // value.
        for (i in size - 1 downTo 0) out.write((value ushr (8 * i)).toInt() and 0xff)
    }

    /**
     * Reads big-endian after a bounds check. An 8-byte read of all 0xFF bytes yields -1, because
     * the shifts fill the Long's sign bit.
     */
    private fun readBe(data: ByteArray, offset: Int, size: Int): Long {
        if (offset < 0 || offset + size > data.size) throw IOException("plist read past the end")
        var value = 0L
        for (i in 0 until size) value = (value shl 8) or (data[offset + i].toLong() and 0xff)
        return value
    }
}
