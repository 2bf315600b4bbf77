/*
 * Round-trips a nested map through BinaryPlist.encode and decode. It checks that key order is
 * kept, the null-valued entry is dropped, and every integer comes back as Long. Byte arrays,
 * doubles, booleans and non-ASCII text must survive unchanged.
 */
package com.evvelin.xcertplay.airplay

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class BinaryPlistTest {
    @Test
    fun roundTripKeepsTypesOrderAndLongCounts() {
        // Counts of 15 or more do not fit in a binary plist marker's low nibble, so the
        // 41-character text and 20-element list use the longer count form.
        val long = "x".repeat(40)
        val body = linkedMapOf(
            "type" to "forceKeyFrame",
            "params" to linkedMapOf("siriAction" to 2, "n" to -5L, "big" to 70000, "ok" to true, "f" to 0.5),
            "list" to List(20) { it },
            "data" to byteArrayOf(1, 2, 3),
            "text" to "caf\u00e9 $long",
            "skipped" to null,
        )
        val decoded = BinaryPlist.decode(BinaryPlist.encode(body)) as Map<*, *>
        assertEquals(listOf("type", "params", "list", "data", "text"), decoded.keys.toList())
        assertEquals(mapOf("siriAction" to 2L, "n" to -5L, "big" to 70000L, "ok" to true, "f" to 0.5), decoded["params"])
        assertEquals(List(20) { it.toLong() }, decoded["list"])
        assertArrayEquals(byteArrayOf(1, 2, 3), decoded["data"] as ByteArray)
        assertEquals("caf\u00e9 $long", decoded["text"])
    }
}
