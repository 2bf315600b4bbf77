package com.evvelin.xcertplay.transport

import java.util.ArrayDeque

/**
 * Framing-only splitter that turns the IN endpoint's raw byte stream into whole
 * NTB16 blocks. When the stream does not start with a plausible NTH16 header,
 * it skips forward to the next plausible header and reports the resync.
 *
 * Callers append fragments with [append] and retain any incomplete tail between
 * [drain] calls.
 */
internal class Ntb16BlockBuffer(
    private val minCapacity: Int,
    private val usbPacketSize: Int,
) {
    private val clock: () -> Long = System::nanoTime

    var bufferedSize = 0
        private set

    private var buffered = ByteArray(0)

    private var padMayFollow = false

    /** Thrown when framing is lost too often within the trip window. */
    class FramingException(message: String) : Exception(message)

    private var resyncReason: String? = null
    private var resyncSkipped = 0
    private var resyncCount = 0
    private val resyncTimes = ArrayDeque<Long>()

    /**
     * Appends the first [length] bytes of [source], growing the buffer to at
     * least [minCapacity] and at least double its previous size when needed.
     */
    fun append(source: ByteArray, length: Int) {
        val required = bufferedSize + length
        if (required > buffered.size) {
            val grown = buffered.size * 2
            // For example, 4096 buffered bytes needing 5000 with minCapacity 2048 grow to 8192.
            val capacity = required.coerceAtLeast(minCapacity).coerceAtLeast(grown)
            val replacement = ByteArray(capacity)
            buffered.copyInto(replacement, 0, 0, bufferedSize)
            buffered = replacement
        }
        source.copyInto(buffered, bufferedSize, 0, length)
        bufferedSize += length
    }

    /**
     * Hands every complete NTB16 block at the front of the buffer to [onBlock]
     * and consumes it. Invalid data is skipped by [resynchronize]; once a block
     * parses again after a resync, [onResync] receives a summary line (the first
     * few resyncs always, later ones only every [RESYNC_REPORT_INTERVAL]th).
     */
    @Throws(FramingException::class)
    fun drain(
        onResync: (String) -> Unit,
        onBlock: (ByteArray, Int) -> Unit,
    ) {
        parseLoop@ while (true) {
            // The flag stays set while the buffer is empty, so a pad arriving in the next fragment
            // is still handled.
            if (padMayFollow && bufferedSize > 0) {
                padMayFollow = false
                // A block whose length is a multiple of the USB packet size may
                // be followed by a single zero pad byte; 'N' starts the next header.
                when (buffered[0].toInt() and 0xFF) {
                    0 -> consume(1)
                    0x4E -> { /* 'N': governed by the block parser below */ }
                    else -> {
                        if (!resynchronize("Invalid NTB16 short-packet pad")) return
                        continue@parseLoop
                    }
                }
            }
            // Offsets 0 to 11 must be present before the signature and length fields are read.
            if (bufferedSize < NTH16_HEADER_SIZE) return
            if (readU32(0) != NTH16_SIGNATURE) {
                if (!resynchronize("NCM read buffer does not begin with an NTB16 header")) return
                continue
            }

            val payload = readU16(8)
            if (payload < MIN_BLOCK_LENGTH) {
                if (!resynchronize("Invalid NTB16 block length $payload")) return
                continue
            }
            // The header is valid but the block is still partial; its bytes stay buffered for the
            // next drain.
            if (bufferedSize < payload) return
            // The block always starts at offset 0 of the live buffer, and consume shifts those
            // bytes right after, so onBlock must copy anything it keeps.
            onBlock(buffered, payload)
            consume(payload)
            // For example, with 512-byte packets a 1024-byte block may be followed by one zero pad
            // byte.
            padMayFollow = payload % usbPacketSize == 0
            val reason = resyncReason
            if (reason != null) {
                resyncReason = null
                val count = resyncCount
                // The first resyncs are always reported; later ones are sampled.
                if (count <= 5 || count % RESYNC_REPORT_INTERVAL == 0) {
                    onResync("NCM resynchronized after $reason; skipped=$resyncSkipped resyncs=$count")
                }
            }
        }
    }

    /**
     * Skips to the next plausible NTH16 header after offset 0. Returns whether
     * one was found; otherwise drops all but the last 11 bytes. Throws when more
     * than [_maxResyncs] desyncs start within [RESYNC_TRIP_WINDOW_NANOS].
     */
    @Throws(FramingException::class)
    private fun resynchronize(reason: String): Boolean {
        // Only the first failure of an episode counts toward the trip window; resyncReason stays
        // set until a block parses, so retries while waiting for data are not counted again.
        if (resyncReason == null) {
            val now = clock()
            while (resyncTimes.isNotEmpty() && now - resyncTimes.first() > RESYNC_TRIP_WINDOW_NANOS) {
                resyncTimes.removeFirst()
            }
            // Sixteen earlier episodes within 10 s are tolerated; the seventeenth throws.
            if (resyncTimes.size >= _maxResyncs) {
                throw FramingException("$reason (repeated ${resyncTimes.size + 1}× within ${RESYNC_TRIP_WINDOW_NANOS / 1_000_000_000L} s)")
            }
            resyncTimes.addLast(now)
            resyncCount += 1
            resyncReason = reason
            resyncSkipped = 0
        }
        var anchor: Int? = null
        // Offset 0 is already known bad, so the scan starts at 1 and always makes progress.
        var candidate = 1
        while (candidate <= bufferedSize - NTH16_HEADER_SIZE) {
            if (readU32(candidate) == NTH16_SIGNATURE) {
                // Candidate-header sanity before anchoring: header length must be
                // 12, block length at least 28, and the first NDP pointer aligned,
                // past the header and inside the block.
                val candidateHeaderLength = readU16(candidate + 4)
                val candidatePayload = readU16(candidate + 8)
                val candidateFpIndex = readU16(candidate + 10)
                if (candidateHeaderLength == NTH16_HEADER_SIZE &&
                    candidatePayload >= MIN_BLOCK_LENGTH &&
                    candidateFpIndex >= NTH16_HEADER_SIZE &&
                    candidateFpIndex % 4 == 0
                ) {
                    // The 8 bytes at the first NDP pointer must fit inside the block length.
                    if (candidateFpIndex + 8 <= candidatePayload) {
                        anchor = candidate
                        break
                    }
                }
            }
            candidate += 1
        }

        // Keeping the last 11 bytes retains every offset the scan could not test, so a header
        // split across fragments is still found after the next append.
        val consumed = anchor ?: maxOf(0, bufferedSize - 11)
        consume(consumed)
        resyncSkipped += consumed
        return anchor != null
    }

    /**
     * Remaining bytes move to the front, which keeps every block and header at offset 0.
     */
    private fun consume(count: Int) {
        if (count <= 0) return
        buffered.copyInto(buffered, 0, count, bufferedSize)
        bufferedSize -= count
    }

    private fun readU16(index: Int): Int =
        (buffered[index].toInt() and 0xFF) or
            ((buffered[index + 1].toInt() and 0xFF) shl 8)

    private fun readU32(index: Int): Int =
        (buffered[index].toInt() and 0xFF) or
            ((buffered[index + 1].toInt() and 0xFF) shl 8) or
            ((buffered[index + 2].toInt() and 0xFF) shl 16) or
            ((buffered[index + 3].toInt() and 0xFF) shl 24)

    private companion object {
        const val _maxResyncs = 16

        /** "NCMH" read as a little-endian 32-bit value. */
        const val NTH16_SIGNATURE = 0x484D434E

        const val NTH16_HEADER_SIZE = 12

        const val MIN_BLOCK_LENGTH = 28

        const val RESYNC_TRIP_WINDOW_NANOS: Long = 10_000_000_000L

        /** Every Nth resync line once a storm is underway. */
        const val RESYNC_REPORT_INTERVAL = 50
    }
}
