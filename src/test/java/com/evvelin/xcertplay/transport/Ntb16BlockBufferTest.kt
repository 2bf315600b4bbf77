/*
 * Feeds NTB16 blocks to Ntb16BlockBuffer in fragments and with stray bytes between them, checking
 * that drain reports only whole blocks and exactly one resync.
 */
package com.evvelin.xcertplay.transport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class Ntb16BlockBufferTest {
    /** A minimal NTB16 block: "NCMH", header length 12, sequence, block length, NDP index 12. */
    private fun block(length: Int): ByteArray {
        // The header fields are little-endian: header length at 4, sequence 0 at 6, block length
        // at 8 and NDP index at 10; the rest stays zero.
        val b = ByteArray(length)
        byteArrayOf(0x4E, 0x43, 0x4D, 0x48, 12, 0, 0, 0).copyInto(b)
        b[8] = length.toByte(); b[9] = (length shr 8).toByte(); b[10] = 12
        return b
    }

    @Test
    fun deliversWholeBlocksAcrossFragmentsAndResyncsPastGarbage() {
        val buffer = Ntb16BlockBuffer(64, 512)
        val blocks = ArrayList<Int>()
        val resyncs = ArrayList<String>()
        val first = block(40)
        // Only the first 20 of the 40 bytes arrive, so drain has no whole block yet.
        buffer.append(first, 20)
        buffer.drain({ resyncs.add(it) }) { _, len -> blocks.add(len) }
        assertEquals(emptyList<Int>(), blocks)
        // The rest of the first block, then 3 stray bytes, then a second block of 32 bytes.
        val rest = first.copyOfRange(20, 40) + byteArrayOf(9, 9, 9) + block(32)
        buffer.append(rest, rest.size)
        buffer.drain({ resyncs.add(it) }) { _, len -> blocks.add(len) }
        // Each block is reported with its declared length, and the 3 stray bytes cause one resync
        // message.
        assertEquals(listOf(40, 32), blocks)
        assertEquals(1, resyncs.size)
        assertTrue(resyncs[0], resyncs[0].contains("skipped=3"))
        // Nothing is kept once both blocks are drained.
        assertEquals(0, buffer.bufferedSize)
    }
}
