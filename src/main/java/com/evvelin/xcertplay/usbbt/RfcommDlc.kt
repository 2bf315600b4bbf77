package com.evvelin.xcertplay.usbbt

import com.evvelin.xcertplay.transport.BlockingDuplexByteStream

import java.io.IOException
import java.util.ArrayDeque

/** One RFCOMM DLC (channel). `send` is thread-safe and credit-aware. */
class RfcommDlc(
    val session: RfcommSession,
    internal val dlci: Int
) : BlockingDuplexByteStream {
    val sendLock = Any()          // one writer at a time across this DLC's chunks
    var mscSent = false
    var creditBased = false
    var txCredits = 0             // credits we may spend sending to the peer
    var rxCredits = 0             // credits the peer holds to send to us
    var peerFlowStopped = false   // TS 07.10 V.24 FC (non-credit flow control)
    var aggregateFlowStopped = false
    var frameSize = 127
    val pending = ArrayDeque<ByteArray>()
    var pendingBytes = 0
    var ended = false
    var closing = false           // our side initiated teardown
    var endReason: String? = null

    fun isOpen(): Boolean = synchronized(session.lock) { !ended && !closing }

    fun getTransmitCredits(): Int = synchronized(session.lock) { txCredits }

    fun isCreditBased(): Boolean = synchronized(session.lock) { creditBased }

    fun getMaxFrameSize(): Int = synchronized(session.lock) { frameSize }

    internal fun applyPnLocked(pn: RfcommFrames.Pn, localMtu: Int, peerCommand: Boolean) {
        // Credit-based flow is on only if the PN convergence value is 0x0F in the peer's PN
        // command, or 0x0E in the peer's response to ours.
        val offeredCreditBased = pn.convergence == if (peerCommand) 0x0F else 0x0E
        // A peer frame size of 0 falls back to 127, then is capped by the local MTU. For example,
        // an offer of 1000 with localMtu 672 gives 672.
        frameSize = minOf(pn.frameSize.takeIf { it > 0 } ?: 127, localMtu)
        creditBased = offeredCreditBased
        if (creditBased) {
            txCredits = pn.credits
            rxCredits = 7
        }
    }

    /**
     * When credits run low and the receiver has room, top up immediately
     * instead of starving the peer. Returns the UIH frame to send, or null
     * when no top-up is due.
     */
    fun creditTopUpLocked(): ByteArray? {
        // The top-up is held back while 64 KiB or more sits unread, which throttles the peer to
        // the reader's pace. For example, rxCredits 2 gives a grant of 5, restoring 7.
        if (!creditBased || ended || closing || rxCredits > 3 ||
            pendingBytes >= 65536
        ) return null
        val grant = 7 - rxCredits
        if (grant <= 0) return null
        rxCredits += grant
        return RfcommFrames.build(dlci, RfcommFrames.UIH, credits = grant, session.initiator, pf = false, info = byteArrayOf())
    }

    fun ended(reason: String?) = synchronized(session.lock) { endedLocked(reason) }

    internal fun endedLocked(reason: String?) {
        // Idempotent: the first reason is kept. notifyAll wakes both blocked recv and blocked
        // send.
        if (ended) return
        ended = true
        endReason = reason
        (session.lock as Object).notifyAll()
    }

    override fun recv(maxLen: Int, timeoutMs: Long): ByteArray? {
        require(maxLen > 0) { "maxBytes must be positive" }
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        var update: ByteArray? = null
        val data = synchronized(session.lock) {
            while (pending.isEmpty() && !ended && !closing) {
                val remain = deadline - System.nanoTime()
                if (remain <= 0) return null
                // Waits at least 1 ms, because wait(0) would block with no timeout.
                try {
                    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
                    (session.lock as Object).wait(maxOf(remain / 1_000_000L, 1L))
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return null
                }
            }
            // The queue is empty here only after end or close. EMPTY marks end of stream, while
            // null means timeout or interrupt.
            if (pending.isEmpty()) return EMPTY   // clean end of stream
            val first = pending.removeFirst()
            val data = if (first.size > maxLen) {
                // An oversized chunk is split in order. For example, 300 bytes with maxLen 100
                // returns 100 and puts the other 200 back at the front.
                pending.addFirst(first.copyOfRange(maxLen, first.size))
                first.copyOf(maxLen)
            } else {
                first
            }
            pendingBytes -= data.size
            update = creditTopUpLocked()
            data
        }
        // The top-up is transmitted after the session lock is released.
        update?.let { session.transmit(it) }
        return data
    }

    override fun send(data: ByteArray) {
        synchronized(sendLock) {
            var offset = 0
            // Empty data sends no frame.
            while (offset < data.size) {
                // Top-up grant piggybacks on the UIH we already send, telling
                // the peer it can send that many frames to us.
                var toSend = 0
                var grant = 0
                val frame = synchronized(session.lock) {
                    // Wait until aggregate flow control and then credits (or
                    // V.24 flow control without credits) let us send.
                    while (!ended && !closing &&
                        (aggregateFlowStopped || if (creditBased) txCredits <= 0 else peerFlowStopped)
                    ) {
                        // The 500 ms bound re-checks the state even if no notify arrives.
                        try {
                            @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
                            (session.lock as Object).wait(500L)
                        } catch (e: InterruptedException) {
                            Thread.currentThread().interrupt()
                            throw IOException("interrupted waiting for RFCOMM credits", e)
                        }
                    }
                    // Earlier chunks of this data may already have been sent.
                    if (ended || closing) throw IOException("RFCOMM channel is closed (${endReason ?: "closed here"})")
                    toSend = minOf(frameSize, data.size - offset)
                    val chunk = data.copyOfRange(offset, offset + toSend)
                    // Each UIH frame spends exactly one peer credit.
                    if (creditBased) txCredits--
                    grant = if (creditBased &&
                        rxCredits <= 3 && pendingBytes < 65536
                    ) {
                        // Same rule as creditTopUpLocked, but carried in this data frame instead
                        // of a separate one.
                        val n = 7 - rxCredits
                        if (n > 0) { rxCredits += n; n } else 0
                    } else 0
                    RfcommFrames.build(
                        dlci,
                        RfcommFrames.UIH,
                        credits = if (grant > 0) grant else null,
                        session.initiator,
                        pf = false,
                        info = chunk
                    )
                }
                // Sending outside the session lock but inside sendLock keeps one call's chunks in
                // order and unmixed with other sends on this DLC.
                session.transmit(frame)
                offset += toSend
            }
        }
    }

    override fun close() {
        val frame = synchronized(session.lock) {
            // A second close does nothing.
            if (ended || closing) return
            closing = true
            (session.lock as Object).notifyAll()
            // DISC carries the poll bit. On this path ended stays false, and closing alone stops
            // recv and send.
            val disc = if (!session.closed && session.dlcs[dlci] != null) {
                RfcommFrames.build(dlci, RfcommFrames.DISC, credits = null, cr = session.initiator, pf = true)
            } else {
                null
            }
            // With the session or this channel already gone there is no one
            // to send DISC to: end the channel here and now.
            if (disc == null) {
                ended = true
                session.dlcs.remove(dlci)
            }
            disc
        }
        if (frame != null) {
            // A failed DISC is ignored, since the channel is already marked closing.
            try { session.transmit(frame) } catch (e: Throwable) {}
        }
    }

    companion object {
        @JvmField
        val EMPTY = ByteArray(0)
    }
}
