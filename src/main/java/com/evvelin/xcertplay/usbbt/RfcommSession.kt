/*
 * Runs the RFCOMM session state as a set of handlers that never send anything themselves:
 * [onControlFrame] handles DLCI 0 and [onDlcFrame] handles every other DLCI, and each appends its
 * answer frames to the caller's out list. When we open the link, a UA on DLCI 0 triggers a PN for
 * [targetDlci]. The PN answer leads to [sendSabmLocked], which parks the DLC in [opening]; the
 * peer's UA then moves it into [dlcs]. When the peer opens the link, its PN command is kept in
 * [negotiated] until its SABM arrives. Callers must hold [lock], because the handlers call
 * notifyAll on it.
 */
package com.evvelin.xcertplay.usbbt

/**
 * RFCOMM multiplexer (TS 07.10) over one L2CAP channel. Incoming frames are
 * handled in [onControlFrame]/[onDlcFrame] with [lock] held; the frames to
 * send back are collected into the given out list.
 */
class RfcommSession(
    val initiator: Boolean,
    val serverChannels: Set<Int>,
    val remoteL2capMtu: () -> Int,
    val transmit: (ByteArray) -> Unit,
    val onOpen: (RfcommDlc) -> Unit,
    val log: (String) -> Unit,
) {
    /**
     * Monitor that guards every field below; any thread waiting on a DLC's flow or credit state
     * waits on this object.
     */
    val lock = Object()
    /**
     * Keyed by DLCI and holding only DLCs that are fully open; a DLC still waiting for its UA
     * lives in [opening] instead.
     */
    val dlcs = HashMap<Int, RfcommDlc>()
    var sessionOpen = false
    /**
     * At most one outgoing DLC at a time is waiting for UA or DM; while it is set,
     * [sendSabmLocked] does nothing.
     */
    var opening: RfcommDlc? = null
    var closed = false

    var targetDlci: Int? = null
    /**
     * Entries are removed when the peer's SABM for that DLCI is accepted.
     */
    val negotiated = HashMap<Int, RfcommFrames.Pn>()  // PN agreed for DLCs the peer opens

    /**
     * Takes the smaller of 672 and the peer MTU, minus 6, floored at 23. A peer MTU of 1021 gives
     * 666, and an MTU of 20 gives 23.
     */
    internal fun maxFrameSize(): Int = (minOf(672, remoteL2capMtu.invoke()) - 6).coerceAtLeast(23)

    fun onControlFrame(frame: RfcommFrames.Frame, out: ArrayList<ByteArray>) {
        // answers a multiplexer control message on DLCI 0
        fun reply(type: Int, value: ByteArray) {
            // Replies are multiplexer responses (command flag false), sent as UIH on DLCI 0.
            out += RfcommFrames.build(0, initiator, RfcommFrames.UIH, false, RfcommFrames.mcc(type, false, value))
        }

        // PN parameters: dlci, convergence layer, priority, frame size, initial credits
        fun parsePn(value: ByteArray): RfcommFrames.Pn? {
            // Too short means null, and callers skip the message. Bytes 3 and 6 are ignored. The
            // frame size is little-endian, so bytes 0x9A 0x02 give 666. Credits come from the low
            // 3 bits of byte 7.
            if (value.size < 8) return null
            return RfcommFrames.Pn(
                value[0].toInt() and 0x3f,
                (value[1].toInt() and 0xf0) ushr 4,
                value[2].toInt() and 0x3f,
                (value[4].toInt() and 0xff) or ((value[5].toInt() and 0xff) shl 8),
                value[7].toInt() and 7)
        }

        when (frame.type) {
            // The PN is sent only if a target is set, nothing is opening and the target is not
            // already open. Its value is DLCI, 0xF0 to request credit flow, priority 7, frame size
            // little-endian, and 7 initial credits.
            0x63 -> { // UA: our session is open, negotiate the target DLCI first
                sessionOpen = true
                val target = targetDlci
                if (target != null && opening == null && dlcs[target] == null) {
                    val size = maxFrameSize()
                    out += RfcommFrames.build(0, initiator, RfcommFrames.UIH, false, RfcommFrames.mcc(0x20, true, byteArrayOf(
                        (target and 0x3f).toByte(), 0xF0.toByte(), 7, 0,
                        (size and 0xff).toByte(), (size ushr 8).toByte(), 0, 7)))
                }
            }
            0x0F -> { // DM
                // Only the session flag changes here; open DLCs are not ended.
                sessionOpen = false
                log("rfcomm: peer answered DM on DLCI 0")
            }
            RfcommFrames.SABM -> { // SABM
                // peer-initiated session
                sessionOpen = true
                log("rfcomm: session opened by the peer")
                // Answers to peer SABM and DISC frames are built with the inverted initiator flag,
                // here and in [onDlcFrame].
                out += RfcommFrames.build(0, !initiator, 0x63, pf = true)
            }
            RfcommFrames.DISC -> { // DISC
                out += RfcommFrames.build(0, !initiator, 0x63, pf = true)
                log("rfcomm: session closed by the peer")
                sessionOpen = false
                // The map is emptied before any DLC is ended, so each listed DLC is ended exactly
                // once.
                val list = dlcs.values.toList(); dlcs.clear()
                for (d in list) d.endedLocked("session closed")
            }
            RfcommFrames.UIH -> { // UIH
                // split the information field into control messages: type, length (EA-extended), value
                val info = frame.info
                val mccs = ArrayList<RfcommFrames.Mcc>()
                var pos = 0
                // Each message needs at least a type byte and one length byte. A type byte without
                // its EA bit stops parsing, but messages already collected are still handled.
                parse@ while (pos + 2 <= info.size) {
                    val typeByte = info[pos].toInt() and 0xff
                    if ((typeByte and 1) == 0) break
                    pos++
                    var length = 0
                    var shift = 0
                    while (pos < info.size) {
                        val lengthByte = info[pos++].toInt() and 0xff
                        // Length bytes carry 7 bits each, low part first, and end at the byte
                        // whose EA bit is set. For example, 0x02 then 0x03 gives 1 + (1 shl 7) =
                        // 129.
                        length = length or ((lengthByte ushr 1) shl shift)
                        shift += 7
                        if ((lengthByte and 1) != 0) {
                            val end = pos + length
                            // A value running past the end of the field discards that message and
                            // everything after it.
                            if (end > info.size) break@parse
                            mccs += RfcommFrames.Mcc(typeByte ushr 2, (typeByte and 2) != 0, info.copyOfRange(pos, end))
                            pos = end
                            continue@parse
                        }
                        // More than two length bytes are not accepted.
                        if (shift > 14) break
                    }
                    // Reached when the length bytes ran out or were too long, and it ends the
                    // whole parse.
                    break
                }

                for (mcc in mccs) {
                    var value = mcc.value
                    if (!mcc.command) {
                        when (mcc.type) {
                            0x20 -> { // PN response
                                val pn = parsePn(value)
                                if (pn != null) {
                                    val size = pn.frameSize
                                    // In a response, convergence 0xE means the peer accepted
                                    // credit flow.
                                    val cl = pn.convergence == 0xE
                                    log("rfcomm: PN answer dlci=${pn.dlci} frame=$size credits=${if (cl) "${pn.credits})" else "off"}")
                                    // An answer for our target goes straight to SABM with the
                                    // agreed values. Answers for other DLCIs only update a DLC
                                    // that is already open.
                                    if (initiator && pn.dlci == targetDlci) {
                                        sendSabmLocked(pn.dlci, pn, out)
                                        continue
                                    }
                                    dlcs[pn.dlci]?.applyPnLocked(pn, maxFrameSize(), false)
                                }
                            }
                            0x04 -> { // NSC
                                // The NSC value is the rejected command's type byte. If the peer
                                // rejected our PN, the target is opened without one, using the
                                // default frame size.
                                val unsupported = value.firstOrNull()?.toInt()?.and(0xff) ?: 0
                                log("rfcomm: peer does not support command 0x%02x".format(unsupported))
                                if (initiator && (unsupported ushr 2) == 0x20) {
                                    targetDlci?.let { sendSabmLocked(it, null, out) }
                                }
                            }
                        }
                    } else {
                        when (mcc.type) {
                            0x08, 0x14 -> reply(mcc.type, value) // TEST, RLS: echoed
                            0x20 -> { // PN command
                                val pn = parsePn(value) ?: continue
                                // A requested size of 0 becomes 127, and the result is capped by
                                // [maxFrameSize]. A request for 1000 over a 672 MTU becomes 666.
                                val size = minOf(pn.frameSize.takeIf { it > 0 } ?: 127, maxFrameSize())
                                // In a command, convergence 0xF asks for credit flow.
                                val cl = pn.convergence == 0xF
                                negotiated[pn.dlci] = RfcommFrames.Pn(pn.dlci,
                                    pn.convergence, pn.priority, size, pn.credits)
                                log("${pn.dlci} frame=${pn.frameSize}->$size credits="
                                    + (if (cl) "on (peer gives ${pn.credits})" else "off"))
                                // The answer carries the agreed values: 0xE0 accepts credits, and we give 7.
                                reply(0x20, byteArrayOf(pn.dlci.toByte(), if (cl) 0xE0.toByte() else 0, pn.priority.toByte(), 0,
                                    (size and 0xff).toByte(), (size ushr 8).toByte(), 0, if (cl) 7 else 0))
                            }
                            0x24 -> { // RPN: a bare query gets default port settings
                                if (value.size < 8) {
                                    // A query shorter than 8 bytes is answered with a full 8-byte
                                    // value that keeps the query's first byte, or 3 if the query
                                    // is empty.
                                    value = byteArrayOf(value.firstOrNull() ?: 3.toByte(), 3, 3, 0, 17, 19, 127, 63)
                                }
                                reply(0x24, value)
                            }
                            0x18, 0x28 -> { // FCOFF, FCON
                                val stopped = mcc.type == 0x18
                                // FCOFF and FCON apply to every open DLC at once, and notifyAll
                                // wakes waiters so they recheck the flag.
                                for (d in dlcs.values) { d.aggregateFlowStopped = stopped; d.session.lock.notifyAll() }
                                reply(mcc.type, byteArrayOf())
                            }
                            0x38 -> { // MSC
                                reply(0x38, value)
                                if (value.size >= 2) {
                                    // The first byte holds the DLCI above two low bits, and bit 1
                                    // of the second byte stops or resumes the peer's flow. Our own
                                    // MSC command goes out at most once per DLC, guarded by
                                    // mscSent.
                                    dlcs[(value[0].toInt() and 0xff) ushr 2]?.let { d ->
                                        d.peerFlowStopped = (value[1].toInt() and 0x02) != 0
                                        d.session.lock.notifyAll()
                                        if (!d.mscSent) { d.mscSent = true
                                            out += RfcommFrames.build(0, initiator, RfcommFrames.UIH, false,
                                                RfcommFrames.mcc(0x38, true, byteArrayOf()))
                                        }
                                    }
                                }
                            }
                            else -> reply(0x04, byteArrayOf(((mcc.type shl 2) or 3).toByte())) // NSC
                        }
                    }
                }
            }
        }
    }

    fun onDlcFrame(frame: RfcommFrames.Frame, out: ArrayList<ByteArray>, newDlcs: ArrayList<RfcommDlc>) {
        val d = dlcs[frame.dlci]
        // A local snapshot of [opening], so the checks below work on one value even after the
        // field is cleared.
        val opening = opening
        when (frame.type) {
            RfcommFrames.SABM -> { // SABM
                val channel = frame.dlci ushr 1
                // The server channel is the DLCI shifted right once, so DLCI 6 is channel 3. A
                // repeated SABM for an open DLC gets another UA but creates no second DLC.
                if (sessionOpen && channel in serverChannels) {
                    out += RfcommFrames.build(frame.dlci, !initiator, 0x63, pf = true)
                    if (d == null) {
                        val dlc = RfcommDlc(this, frame.dlci)
                        // Removing the entry consumes the agreed PN. Without one, the frame size
                        // is 127 or the smaller cap.
                        val pn = negotiated.remove(frame.dlci)
                        if (pn != null) dlc.applyPnLocked(pn, maxFrameSize(), true)
                        else dlc.frameSize = minOf(127, maxFrameSize())
                        dlcs[frame.dlci] = dlc
                        log("rfcomm: DLCI ${frame.dlci} open (server channel $channel) "
                            + "frame=${dlc.frameSize} credits=${dlc.creditBased}")
                        // New DLCs are handed back through newDlcs rather than announced here.
                        newDlcs += dlc
                    }
                } else {
                    log("rfcomm: refused DLCI ${frame.dlci} (server channel $channel)")
                    out += RfcommFrames.build(frame.dlci, !initiator, 0x0F, pf = true)
                }
            }
            // A UA for the pending DLC completes our open. Otherwise, a UA for a DLC marked
            // closing confirms our DISC and ends it.
            0x63 -> if (opening != null && opening.dlci == frame.dlci) { // UA
                this.opening = null
                dlcs[frame.dlci] = opening
                // Set before our MSC goes out, so the peer's later MSC does not trigger a second
                // one.
                opening.mscSent = true
                out += RfcommFrames.build(0, initiator, RfcommFrames.UIH, false, RfcommFrames.mcc(0x38, true, byteArrayOf()))
                log("rfcomm: DLCI ${frame.dlci} open (peer's server channel ${frame.dlci ushr 1}) "
                    + "frame=${opening.frameSize} credits=${opening.creditBased}")
                newDlcs += opening
            } else if (d != null && d.closing) {
                dlcs.remove(frame.dlci); d.endedLocked("closed")
            }
            0x0F -> { // DM
                if (opening != null && opening.dlci == frame.dlci) {
                    this.opening = null
                    log("rfcomm: the peer refused DLCI ${frame.dlci}")
                    opening.endedLocked("refused by the peer")
                } else if (d != null) { dlcs.remove(frame.dlci); d.endedLocked("peer answered DM") }
            }
            RfcommFrames.DISC -> { // DISC
                if (d != null) {
                    out += RfcommFrames.build(frame.dlci, !initiator, 0x63, pf = true)
                    dlcs.remove(frame.dlci)
                    log("rfcomm: DLCI ${frame.dlci} closed by the peer")
                    d.endedLocked("closed by the peer")
                } else {
                    // A DISC for a DLCI that is not open is answered with DM.
                    out += RfcommFrames.build(frame.dlci, !initiator, 0x0F, pf = true)
                }
            }
            RfcommFrames.UIH -> if (d != null) { // UIH
                // A credit field counts only on credit-based DLCs; adding it wakes senders waiting
                // for credits.
                if (d.creditBased) { frame.credits?.let { d.txCredits += it; d.session.lock.notifyAll() } }
                val p = frame.info
                // A frame with no data, such as a credit-only one, queues nothing and costs no
                // credit, and data for an ended DLC is dropped.
                if (p.isNotEmpty() && !d.ended) {
                    d.pending += p; d.pendingBytes += p.size
                    // Each data frame uses one credit we granted, never going below 0;
                    // creditTopUpLocked may return a frame that grants more.
                    if (d.creditBased) d.rxCredits = (d.rxCredits - 1).coerceAtLeast(0)
                    d.session.lock.notifyAll()
                    d.creditTopUpLocked()?.let(out::add)
                }
            }
        }
    }

    fun sendSabmLocked(dlci: Int, pn: RfcommFrames.Pn?, out: ArrayList<ByteArray>) {
        // Does nothing while another open is pending or the DLC already exists, so callers cannot
        // start two opens at once.
        if (opening != null || dlcs[dlci] != null) return
        val dlc = RfcommDlc(this, dlci)
        if (pn != null) dlc.applyPnLocked(pn, maxFrameSize(), false)
        else dlc.frameSize = minOf(127, maxFrameSize())
        // Stays pending until [onDlcFrame] sees a UA or DM for this DLCI.
        opening = dlc
        out += RfcommFrames.build(dlci, initiator, RfcommFrames.SABM, pf = true)
    }
}
