/*
 * Turns a lossy stream of RTP datagrams into an in-order packet sequence. Replacement packets are
 * requested over a separate control port, and gaps are skipped once their repair time runs out.
 * `receive` holds arrivals in a 256-slot ring keyed by sequence number, sends requests outside the
 * object monitor, and polls the audio socket with short timeouts while a repair is pending.
 * `acceptControl`, which may run on another thread, places replies into the same ring under the
 * same monitor. `updateReserve`, `setProbeInterval` and `setSamplesPerPacket` feed playback timing
 * that decides how long to wait, whether to retry, and when to speculatively probe for packets
 * after a quiet spell.
 */
package com.evvelin.xcertplay.media;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** Recovers missing RTP packets through a control channel within a time budget. */
public final class MediaPacketRecovery {
    private static final int MAX_PACKET = 4096;
    private static final int MIN_PACKET = 36;
    private static final int POLL_MS = 5;
    /**
     * 65536 is a multiple of 256, so `sequence % RING_SIZE` gives the same slot before and after
     * the 16-bit sequence wraps.
     */
    private static final int RING_SIZE = 256;
    static final int MAX_GAP = 47;
    private static final long FIRST_RETRY_NS = 80_000_000L;
    private static final long SPACED_RETRY_NS = 300_000_000L;
    private static final long MAX_REPAIR_NS = 850_000_000L;
    private static final long OUTPUT_MARGIN_NS = 100_000_000L;
    private static final long QUIET_NS = 240_000_000L;
    private static final int PROBE_PACKETS = 8;

    /**
     * Ring of held packets indexed by `sequence % RING_SIZE`; `fromControl` marks slots filled by
     * a control reply so that `drain` can count them as recovered.
     */
    private final DatagramPacket[] queued = new DatagramPacket[RING_SIZE];
    private final boolean[] fromControl = new boolean[RING_SIZE];
    /**
     * Four-entry log of registered requests, written round-robin at `requestIndex`; it is used
     * both for rate limiting in `hasSlots` and for matching replies in `requestFor`.
     */
    private final long[] requestTimes = new long[4];
    private final int[] rangeStart = new int[4], rangeCount = new int[4];
    private final long[] receivedMask = new long[4];
    /**
     * Probe replies indexed by their offset from `probeStart`, kept apart from the ring until
     * `expected` reaches them or `promoteProbe` moves them in.
     */
    private final DatagramPacket[] probeReplies = new DatagramPacket[PROBE_PACKETS];
    /**
     * One byte larger than `MAX_PACKET`, so a datagram that is too long reports a length above
     * `MAX_PACKET` and then fails `validRtp` rather than being silently truncated.
     */
    private final DatagramPacket incoming = new DatagramPacket(new byte[MAX_PACKET + 1], MAX_PACKET + 1);
    private long waitNs;
    /**
     * Stays -1 until the first original packet binds the stream; control replies that fall inside
     * a gap are ignored while it is -1.
     */
    private int dataPort = -1;
    /**
     * Packet from a foreign port or stream, or far behind; if the next packet from that source
     * follows it by exactly one sequence number, the stream rebinds to it.
     */
    private DatagramPacket restartCandidate;
    /**
     * Set when an original arrives 256 or more ahead while packets are still queued; the queue is
     * then flushed by skipping before that packet is processed again.
     */
    private boolean deferred;
    /**
     * Offsets within the current gap for which the peer answered with the 8-byte notice; they are
     * not re-requested and are skipped without waiting. The size is twice `MAX_GAP`, matching the
     * largest `window`, which bounds `gapSize`.
     */
    private final boolean[] futileGap = new boolean[94];
    private int expected, gapStart, gapSize, queueSize, payloadType, maxGap, window;
    private int largestOriginalGap, originalCount;
    private int requestIndex, probeStart, probeSize;
    private long lastDelivered, gapDeadline, lastOriginalNs, maxOriginalGapMs;
    private long packetNs, lastRetry, lastProbeNs, probeDeadline, playableUntilNs;
    private int retryRound, samplesPerPacket, lastOriginalSeq, lastOriginalTimestamp, ssrc;
    private long retryAt, nextSpacedRetryNs;
    private boolean playing;
    private long requests, requested, recovered, skipped, late, unmatched, duplicates, sendErrors, maxReplyMs, maxLateMs;
    private long overLimit, rateLimited, queuePressure, timedOut, pairedRequests, rescueWaits, probes, probeRecovered;
    private long retries, retryRequested, spacedRetries, extendedWaits, tailAttempts, tailRecovered, unavailable;
    private int tailStart, tailSize;
    private String lastRejected = "none";
    private final InetAddress peer;
    private final int controlPort;
    /**
     * `maxGap` is clamped to 0..47, and `window` starts equal to it; `expandWindow` is the only
     * thing that widens it.
     */
    public MediaPacketRecovery(InetAddress peer, int controlPort, int maxGap, int waitMs) {
        setWaitMs(waitMs);
        this.maxGap = Math.max(0, Math.min(MAX_GAP, maxGap));
        window = this.maxGap;
        this.peer = peer;
        this.controlPort = controlPort;
    }

    public MediaPacketRecovery(InetAddress peer, int controlPort) { this(peer, controlPort, 23, 65); }

    /**
     * The wait is clamped to 5..500 ms, e.g. 1000 becomes 500 ms and 2 becomes 5 ms.
     */
    synchronized void setWaitMs(int waitMs) { waitNs = Math.max(POLL_MS, Math.min(500, waitMs)) * 1_000_000L; }

    /**
     * `playableUntilNs` is the time at which buffered audio runs out; repair budgets, retries and
     * probes are sized against it.
     */
    synchronized void updateReserve(boolean playing, long increment, long now) {
        this.playing = playing;
        playableUntilNs = now + increment;
    }

    synchronized void expandWindow() { window = maxGap * 2; }

    /**
     * While playing, the budget is the remaining buffer minus 20 ms, floored at 5 ms and capped at
     * `waitNs`; e.g. `waitNs` 65 ms with 50 ms buffered gives min(65, max(5, 30)) = 30 ms.
     */
    private long repairBudget(long now) {
        if (!playing) return waitNs;
        return Math.min(waitNs, Math.max(5_000_000L, playableUntilNs - now - 20_000_000L));
    }

    /**
     * Fills `target` with the next packet in sequence order. Without a usable control endpoint it
     * degrades to a plain receive; otherwise each loop pass decides under the monitor, sends
     * outside it, then waits on the audio socket.
     */
    public void receive(DatagramSocket audio, DatagramSocket control, DatagramPacket target) throws IOException {
        if (peer == null || controlPort <= 0 || controlPort > 65535 || control == null) {
            audio.receive(target);
            return;
        }
        // The caller's socket timeout is read lazily, the first time a short poll is needed; -1
        // means it has not been touched yet.
        int oldTimeout = -1, currentTimeout = -1;
        long timeoutDeadline = 0;
        try {
            while (true) {
                DatagramPacket transmit = null, sibling = null;
                int chosenTimeout = 0;
                synchronized (this) {
                    // Queued in-order packets are handed out before any new request or probe
                    // decision.
                    if (drain(target)) return;
                    long now = System.nanoTime();
                    if (probeSize > 0) {
                        // A probe is dropped when its deadline passes, playback stops, or the
                        // packet interval is unknown.
                        if (now >= probeDeadline || !playing || packetNs == 0) clearProbe();
                        else if (emitProbe(target)) return;
                    }
                    if (deferred && queueSize == 0) {
                        // Reprocess the packet that was held back until the queue drained.
                        deferred = false;
                        if (original(target)) return;
                        continue;
                    }
                    // Packets are held but none sits at `expected`, so a new gap starts here.
                    if (queueSize > 0 && gapSize == 0) {
                        int nearest = nearest();
                        // The gap is skipped rather than requested when a deferred packet is
                        // pending, the gap exceeds `window`, or the request log has no free slot;
                        // each reason has its own counter.
                        if (deferred || nearest > window || !hasSlots(1, now)) {
                            if (deferred) queuePressure += nearest;
                            else if (nearest > window) overLimit += nearest;
                            else rateLimited += nearest;
                            skip(nearest);
                            continue;
                        }
                        // One request covers at most `maxGap` packets, and the rest go in a
                        // sibling request if two slots are free. E.g. `maxGap` 23 and nearest 40:
                        // requests of 23 and 17 and `gapSize` 40; without a second slot `gapSize`
                        // is 23 and the remainder becomes a later gap.
                        int requestGap = Math.min(nearest, maxGap);
                        boolean paired = nearest > requestGap && hasSlots(2, now);
                        gapStart = expected;
                        gapSize = paired ? nearest : requestGap;
                        Arrays.fill(futileGap, false);
                        long repairBudget = repairBudget(now);
                        // Gaps worth at least 200 ms of audio get at least min(`waitNs`, 180 ms);
                        // e.g. 25 packets of 8 ms each qualify.
                        if (packetNs > 0 && gapSize * packetNs >= 200_000_000L && repairBudget < 180_000_000L) {
                            repairBudget = Math.min(waitNs, 180_000_000L);
                            rescueWaits++;
                        }
                        // While playing, the budget is stretched to what the buffer allows after a
                        // 100 ms output margin, up to 850 ms.
                        if (packetNs > 0 && playing) {
                            long available = Math.min(MAX_REPAIR_NS, playableUntilNs - now - OUTPUT_MARGIN_NS);
                            if (available > repairBudget) { repairBudget = available; extendedWaits++; }
                        }
                        // While a tail repair is pending, the budget is capped at 380 ms with at
                        // least 500 ms buffered, otherwise at 180 ms.
                        if (tailSize > 0) {
                            repairBudget = Math.min(repairBudget, playing && playableUntilNs - now >= 500_000_000L
                                    ? 380_000_000L : 180_000_000L);
                        }
                        gapDeadline = now + repairBudget;
                        retryRound = 0;
                        // The first retry becomes possible 80 ms after the initial request,
                        // subject to `retryAllowed`.
                        retryAt = now + FIRST_RETRY_NS;
                        transmit = registerRequest(expected, requestGap, now);
                        if (paired) {
                            sibling = registerRequest((expected + requestGap) & 0xFFFF, nearest - requestGap, now);
                            pairedRequests++;
                        }
                    } else if (queueSize > 0 && gapSize > 0 && now >= retryAt
                            && gapDeadline - now >= 30_000_000L && retryAllowed(now)) {
                        // Re-request the leading run of still missing, not yet refused packets.
                        int base = distance(gapStart, expected);
                        int count = 0;
                        while (base + count < gapSize && count < maxGap
                                && queued[((expected + count) & 0xFFFF) % RING_SIZE] == null
                                && !futileGap[base + count]) count++;
                        if (count > 0) {
                            transmit = requestPacket(expected, count);
                            // Retries after the first also set `nextSpacedRetryNs`, which
                            // `retryAllowed` checks before permitting round two or three.
                            if (retryRound > 0) { spacedRetries++; nextSpacedRetryNs = now + SPACED_RETRY_NS; }
                            retryRound++;
                            retryAt = now + SPACED_RETRY_NS;
                            lastRetry = now;
                            retries++;
                            retryRequested += count;
                        }
                    }
                    // A pending repair or probe forces 5 ms polls so that deadlines and retries
                    // are rechecked promptly.
                    if (gapSize > 0 || probeSize > 0) chosenTimeout = POLL_MS;
                    else if (queueSize == 0 && canProbe(now)) {
                        // Probing waits until 240 ms have passed since the last original packet.
                        long wait = lastOriginalNs + QUIET_NS - now;
                        if (wait > 0) chosenTimeout = millisCeil(wait);
                        else {
                            // Probes the packets expected since then, minus two, capped at 8; e.g.
                            // 240 ms quiet at 8 ms per packet gives 30 - 2 = 28, so 8, while at 80
                            // ms per packet it gives 3 - 2 = 1.
                            int count = (int) Math.min(PROBE_PACKETS, (now - lastOriginalNs) / packetNs - 2);
                            if (count > 0) {
                                probeStart = expected;
                                probeSize = count;
                                probeDeadline = now + Math.min(waitNs, 400_000_000L);
                                lastProbeNs = now;
                                probes++;
                                transmit = registerRequest(expected, count, now);
                                chosenTimeout = POLL_MS;
                            }
                        }
                    }
                }
                // Sending happens outside the monitor, so `acceptControl` is not held up by socket
                // I/O.
                if (transmit != null) {
                    try {
                        control.send(transmit);
                        if (sibling != null) control.send(sibling);
                    } catch (IOException error) {
                        synchronized (this) {
                            sendErrors++;
                            gapDeadline = System.nanoTime();
                            clearProbe();
                        }
                        continue;
                    }
                }
                // A positive caller timeout becomes an absolute deadline for the whole call, so
                // repeated short polls cannot extend it.
                if (chosenTimeout > 0 && oldTimeout < 0) {
                    oldTimeout = audio.getSoTimeout();
                    currentTimeout = oldTimeout;
                    if (oldTimeout > 0) {
                        timeoutDeadline = System.nanoTime() + oldTimeout * 1_000_000L;
                    }
                }
                // A socket timeout of 0 blocks forever, so with a caller deadline a chosen 0 is
                // replaced by the remaining time. E.g. 10 ms left and a 5 ms poll gives 5.
                if (oldTimeout >= 0) {
                    if (oldTimeout > 0) {
                        long remainingNs = timeoutDeadline - System.nanoTime();
                        if (remainingNs <= 0) throw new SocketTimeoutException("Audio receive timed out");
                        int remainingMs = millisCeil(remainingNs);
                        if (chosenTimeout != 0) remainingMs = Math.min(remainingMs, chosenTimeout);
                        chosenTimeout = remainingMs;
                    }
                    // The timeout is changed only when it differs, sparing a socket call on each
                    // pass.
                    if (currentTimeout != chosenTimeout) {
                        audio.setSoTimeout(chosenTimeout);
                        currentTimeout = chosenTimeout;
                    }
                }
                try {
                    // `receive` shrinks the packet length to the last datagram, so it is reset to
                    // the full buffer each time.
                    incoming.setLength(incoming.getData().length);
                    audio.receive(incoming);
                    synchronized (this) {
                        if (original(target)) return;
                    }
                } catch (SocketTimeoutException expected) {
                    // Timeouts from the short polls are swallowed; they propagate only if the
                    // caller's own timeout was in force or the overall deadline has passed.
                    if (oldTimeout < 0 || oldTimeout > 0 && System.nanoTime() >= timeoutDeadline) throw expected;
                }
            }
        } finally {
            // Puts the caller's timeout back if the loop changed it.
            if (oldTimeout >= 0 && oldTimeout != currentTimeout && !audio.isClosed()) audio.setSoTimeout(oldTimeout);
        }
    }

    /**
     * Handles a control reply. An 8-byte form carries a sequence at bytes 4-5 that the peer cannot
     * supply, and longer forms carry a full RTP packet from byte 4. Replies within the current gap
     * fill the ring; probe replies go to `probeReplies`; anything else is counted as late,
     * duplicate or unrequested.
     */
    public synchronized void acceptControl(DatagramPacket reply) {
        int length = reply.getLength(), offset = reply.getOffset();
        byte[] data = reply.getData();
        // Datagrams whose type byte differs are ignored without being counted.
        if (length < 2 || (data[offset + 1] & 0xFF) != 0xD6) return;
        if (peer == null || !peer.equals(reply.getAddress()) || reply.getPort() != controlPort
                || length < 8 || (data[offset] & 0xFF) != 0x80 || length > 4100) {
            rejectControl("endpoint-or-header"); return;
        }
        // The compatible form zeroes the first two RTP bytes but keeps this stream's SSRC; its
        // header is rewritten by `restoreHeader` after storing.
        boolean nativePacket = length == 8, compatiblePacket = (length >= 40 && u16(data, offset + 4) == 0
                && ssrc(data, offset + 4) == ssrc);
        if (nativePacket) {
            if (u16(data, offset + 2) != 1 || u16(data, offset + 6) != 0) {
                rejectControl("stream-header"); return;
            }
        } else if (!compatiblePacket && (!validRtp(data, offset + 4, length - 4) || !matchesStream(data, offset + 4))) {
            rejectControl("stream-header"); return;
        }
        // The sequence is at bytes 4-5 in the 8-byte form and at bytes 6-7 in the embedded RTP
        // header.
        int sequence = u16(data, nativePacket ? offset + 4 : offset + 6), index = distance(gapStart, sequence);
        if (dataPort != -1 && index < gapSize && distance(expected, sequence) < RING_SIZE) {
            int request = requestFor(sequence, System.nanoTime());
            long delayMs = request < 0 ? 0 : (System.nanoTime() - requestTimes[request]) / 1_000_000L;
            // Replies arriving after the gap deadline are counted as late and dropped, because
            // `drain` may already have skipped past them.
            if (System.nanoTime() - gapDeadline >= 0) { late++; maxLateMs = Math.max(delayMs, maxLateMs); return; }
            int slot = sequence % RING_SIZE;
            if (queued[slot] != null || futileGap[index]) { duplicates++; return; }
            maxReplyMs = Math.max(maxReplyMs, delayMs);
            // The 8-byte notice marks the offset futile, so `drain` skips it immediately instead
            // of waiting out the deadline.
            if (nativePacket) { futileGap[index] = true; unavailable++; return; }
            store(sequence, data, offset + 4, length - 4, true);
            restoreHeader(queued[slot], compatiblePacket);
            return;
        }
        long now = System.nanoTime();
        int probeIndex = distance(probeStart, sequence);
        // Only the first full reply per probe offset is kept, and 8-byte notices for probes are
        // ignored.
        if (probeIndex < probeSize && now < probeDeadline && distance(expected, sequence) < PROBE_PACKETS) {
            if (!nativePacket && probeReplies[probeIndex] == null) {
                probeReplies[probeIndex] = copy(data, offset + 4, length - 4, dataPort);
                restoreHeader(probeReplies[probeIndex], compatiblePacket);
            }
            return;
        }
        // Outside any gap or probe, a reply matching a logged request is a duplicate if its packet
        // was already emitted (mask bit set), otherwise late.
        int request = requestFor(sequence, now);
        if (request < 0) { rejectControl("unrequested-sequence"); return; }
        if ((receivedMask[request] & (1L << distance(rangeStart[request], sequence))) != 0) duplicates++;
        else { late++; maxLateMs = Math.max(maxLateMs, (now - requestTimes[request]) / 1_000_000L); }
    }
    /**
     * Compatible replies arrive with zeroed version and payload bytes; they are restored from the
     * bound stream.
     */
    private void restoreHeader(DatagramPacket recovered, boolean compatible) {
        if (!compatible) return;
        recovered.getData()[0] = (byte) 0x80;
        recovered.getData()[1] = (byte) payloadType;
    }

    /**
     * Intervals outside 5..80 ms store 0, which disables probing, coherent tail repair, rescue
     * waits and extended waits.
     */
    synchronized void setProbeInterval(long intervalNs) {
        packetNs = intervalNs < 5_000_000L || intervalNs > 80_000_000L
                ? 0 : intervalNs;
        if (packetNs == 0) clearProbe();
    }

    synchronized void setSamplesPerPacket(int samples) {
        samplesPerPacket = samples <= 0 || samples > 8192 ? 0 : samples;
    }

    /**
     * At least 250 ms must pass since the last retry. The first retry needs nothing more; rounds
     * two and three also need playback, a known interval, the spacing time and over 100 ms of
     * buffer.
     */
    private boolean retryAllowed(long now) {
        if (now - lastRetry < 250_000_000L) return false;
        if (retryRound == 0) return true;
        return packetNs > 0 && playing && retryRound < 3 && now >= nextSpacedRetryNs
                && playableUntilNs - now > 100_000_000L;
    }

    /**
     * Probing needs 48 counted originals with nothing missing since the last one, a new original
     * since the last probe, one second since that probe, 100 ms of buffer, and three free request
     * slots.
     */
    private boolean canProbe(long now) {
        return packetNs > 0 && playing && originalCount >= 48
                && expected == ((lastOriginalSeq + 1) & 0xFFFF) && lastOriginalNs > lastProbeNs
                && now - lastProbeNs >= 1_000_000_000L && playableUntilNs - now >= 100_000_000L
                && hasSlots(3, now);
    }

    private void clearProbe() { Arrays.fill(probeReplies, null); probeSize = 0; }

    /**
     * A probe reply is emitted only when nothing is queued and it sits exactly at `expected`.
     */
    private boolean emitProbe(DatagramPacket target) throws IOException {
        int index = distance(probeStart, expected);
        if (index >= probeSize) { clearProbe(); return false; }
        DatagramPacket reply = probeReplies[index];
        if (reply == null || queueSize != 0) return false;
        emit(reply, target);
        probeReplies[index] = null;
        recovered++; probeRecovered++;
        return true;
    }

    /**
     * When an original arrives `gap` ahead, probe replies for sequences before it move into the
     * ring as recovered packets.
     */
    private void promoteProbe(int gap) {
        for (int offset = 0; offset < probeSize; offset++) {
            int sequence = (probeStart + offset) & 0xFFFF, index = sequence % RING_SIZE;
            if (probeReplies[offset] != null && distance(expected, sequence) < gap && queued[index] == null) {
                queued[index] = probeReplies[offset]; fromControl[index] = true;
                queueSize++; probeReplies[offset] = null; probeRecovered++;
            }
        }
    }

    /**
     * Rounds up, so any positive remainder yields at least 1 ms and never the 0 that means "wait
     * forever".
     */
    private static int millisCeil(long durationNs) {
        return (int) Math.min(Integer.MAX_VALUE, (durationNs + 999_999L) / 1_000_000L);
    }

    /**
     * Builds an 8-byte request with the start sequence and count as big-endian 16-bit values.
     */
    private DatagramPacket requestPacket(int start, int count) {
        byte[] request = {(byte) 0x80, (byte) 0xD5, 0, 1, (byte) (start >> 8), (byte) start,
                (byte) (count >> 8), (byte) count};
        return new DatagramPacket(request, request.length, peer, controlPort);
    }

    private void rejectControl(String reason) { unmatched++; this.lastRejected = reason; }

    /**
     * Processes the datagram in `incoming`. It returns true only when `target` was filled;
     * otherwise the packet was queued, dropped, held for a restart, or deferred.
     */
    private boolean original(DatagramPacket target) throws IOException {
        byte[] packet = incoming.getData();
        int length = incoming.getLength(), senderPort = incoming.getPort();
        if (!peer.equals(incoming.getAddress()) || !validRtp(packet, 0, length)) { unmatched++; return false; }
        int sequence = u16(packet, 2);
        if (dataPort == -1) bind(incoming);
        int gap = distance(expected, sequence);
        // A foreign port or stream, or a sequence 256 to 32768 behind with nothing delivered for
        // 500 ms, is treated as a possible restart.
        if (senderPort != dataPort || !matchesStream(packet, 0) || (gap >= 0x8000 && gap < 0xFF00
                && System.nanoTime() - lastDelivered > 500_000_000L)) {
            if (restartCandidate != null && restartCandidate.getPort() == senderPort
                    && matches(restartCandidate.getData(), packet) && distance(u16(restartCandidate.getData(), 2), sequence) == 1) {
                DatagramPacket start = restartCandidate;
                bind(start); store(sequence, packet, 0, length, false); emit(start, target); return true;
            }
            restartCandidate = copy(packet, 0, length, senderPort); return false;
        }
        // Anything else behind `expected` is an old or repeated packet.
        if (gap >= 0x8000) { duplicates++; return false; }
        restartCandidate = null;
        // A packet this far ahead cannot share the ring with queued packets, so the current gap
        // ends now and the packet waits in `incoming`.
        if (gap >= RING_SIZE && queueSize != 0) {
            deferred = true;
            gapDeadline = System.nanoTime();
            return false;
        }
        long receivedNs = System.nanoTime();
        int timestamp = (u16(packet, 4) << 16) | u16(packet, 6);
        int delta = distance(lastOriginalSeq, sequence);
        // The jump is coherent when the timestamp advanced by exactly `delta * samplesPerPacket`,
        // e.g. 30 packets of 352 samples is 10560.
        boolean coherent = originalCount > 0 && samplesPerPacket > 0 && delta < 0x8000
                && timestamp - lastOriginalTimestamp == delta * samplesPerPacket;
        // Statistics and the quiet timer track only forward progress of the original stream.
        if (originalCount == 0 || (distance(lastOriginalSeq, sequence) < 0x8000 && lastOriginalSeq != sequence)) {
            if (originalCount > 0) {
                maxOriginalGapMs = Math.max(maxOriginalGapMs, (receivedNs - lastOriginalNs) / 1_000_000L);
                largestOriginalGap = Math.max(largestOriginalGap, distance(lastOriginalSeq, sequence) - 1);
            }
            lastOriginalSeq = sequence; lastOriginalTimestamp = timestamp;
            lastOriginalNs = receivedNs; originalCount = Math.min(48, originalCount + 1);
        }
        if (probeSize > 0 && gap < RING_SIZE && receivedNs < probeDeadline) promoteProbe(gap);
        if (gap == 0 && queueSize == 0) { emit(incoming, target); return true; }
        // Beyond the window, a coherent jump of up to 3 × `maxGap` skips all but its last `maxGap`
        // packets and repairs those. E.g. `maxGap` 23 and gap 60 skip 37 and request 23; otherwise
        // the whole gap is skipped.
        if ((gap >= RING_SIZE) || (queueSize == 0 && gap > window)) {
            if (packetNs > 0 && coherent && maxGap > 0 && gap <= maxGap * 3 && hasSlots(1, receivedNs)) {
                int missing = gap - maxGap;
                overLimit += missing;
                skip(missing);
                tailStart = expected;
                tailSize = maxGap;
                tailAttempts++;
            } else {
            overLimit += gap;
            skip(gap); emit(incoming, target); return true;
            }
        }
        int slot = sequence % RING_SIZE;
        if (queued[slot] != null) duplicates++;
        else store(sequence, packet, 0, length, false);
        return false;
    }

    /**
     * Emits the queued packet at `expected`, or skips a missing one once the gap deadline passed,
     * a deferred packet waits, or the peer declared it futile; returns true when `target` was
     * filled.
     */
    private boolean drain(DatagramPacket target) throws IOException {
        while (queueSize > 0) {
            // The gap ends once `expected` moves past its last offset.
            if (gapSize != 0 && distance(gapStart, expected) >= gapSize) gapSize = 0;
            int slot = expected % RING_SIZE;
            if (queued[slot] != null) {
                boolean repairedTail = distance(tailStart, expected) < tailSize;
                emit(queued[slot], target);
                if (fromControl[slot]) { recovered++; if (repairedTail) tailRecovered++; }
                queued[slot] = null; queueSize--; return true;
            }
            if (gapSize == 0) return false;
            int gapIndex = distance(gapStart, expected);
            if (!deferred && System.nanoTime() - gapDeadline < 0 && !futileGap[gapIndex]) return false;
            // Futile skips are not counted as timeouts, since the peer answered for them.
            if (!futileGap[gapIndex]) { if (deferred) queuePressure++; else timedOut++; }
            skip(1);
        }
        gapSize = 0; return false;
    }

    private void skip(int count) { skipped += count; expected = (expected + count) & 0xFFFF; }

    /**
     * Rebinding discards all held packets and pending state, and clears the request ranges so
     * earlier replies no longer match. It takes the port, payload type, SSRC and next sequence
     * from this packet.
     */
    private void bind(DatagramPacket packet) {
        for (int slot = 0; slot < RING_SIZE; slot++) queued[slot] = null;
        for (int slot = 0; slot < rangeCount.length; slot++) rangeCount[slot] = 0;
        gapSize = 0;
        queueSize = 0;
        tailSize = 0;
        clearProbe();
        lastOriginalNs = 0;
        originalCount = 0;
        deferred = false;
        restartCandidate = null;
        dataPort = packet.getPort();
        byte[] buffer = packet.getData();
        payloadType = buffer[1] & 0x7F;
        ssrc = ssrc(buffer, 0);
        expected = u16(buffer, 2);
    }

    /**
     * `tail` is the newest log slot the `count` new requests would overwrite; being older than a
     * second means the older slots are too. This keeps at most four checked requests in any
     * second.
     */
    private boolean hasSlots(int count, long now) {
        int tail = (requestIndex + count - 1) % requestTimes.length;
        return requests + count <= requestTimes.length || requestTimes[tail] == 0
                || now - requestTimes[tail] >= 1_000_000_000L;
    }

    private DatagramPacket registerRequest(int start, int count, long now) {
        requestTimes[requestIndex] = now;
        rangeStart[requestIndex] = start; rangeCount[requestIndex] = count;
        receivedMask[requestIndex] = 0;
        requestIndex = (requestIndex + 1) % requestTimes.length; requests++;
        requested += count; return requestPacket(start, count);
    }

    /**
     * Searches the log newest first and matches a sequence only to ranges requested within the
     * last two seconds.
     */
    private int requestFor(int sequence, long now) {
        for (int age = 1; age <= rangeCount.length; age++) {
            int slot = (requestIndex + rangeCount.length - age) % rangeCount.length;
            if (distance(rangeStart[slot], sequence) < rangeCount[slot]
                    && now - requestTimes[slot] < 2_000_000_000L) return slot;
        }
        return -1;
    }

    /**
     * Callers invoke this only with packets queued and none at `expected`, so some later slot is
     * filled.
     */
    private int nearest() {
        for (int offset = 1; offset < RING_SIZE; offset++)
            if (queued[(expected + offset) % RING_SIZE] != null) return offset;
        throw new IllegalStateException("Missing queued RTP packet");
    }

    private void store(int sequence, byte[] source, int offset, int length, boolean recovered) {
        int slot = sequence % RING_SIZE;
        this.queued[slot] = copy(source, offset, length, dataPort);
        fromControl[slot] = recovered; queueSize++;
    }

    /**
     * Returns a fresh array, so held packets do not share `incoming`'s buffer, which the next
     * receive overwrites.
     */
    private DatagramPacket copy(byte[] source, int offset, int length, int targetPort) {
        byte[] copy = new byte[length];
        System.arraycopy(source, offset, copy, 0, length);
        return new DatagramPacket(copy, copy.length, peer, targetPort);
    }

    /**
     * Copies into the caller's packet, stamps the peer and bound port, records the delivery in the
     * matching request's mask, and advances `expected`.
     */
    private void emit(DatagramPacket source, DatagramPacket target) throws IOException {
        if (source.getLength() > target.getData().length - target.getOffset()) throw new IOException("Audio receive buffer too small");
        System.arraycopy(source.getData(), source.getOffset(), target.getData(), target.getOffset(), source.getLength());
        target.setLength(source.getLength()); target.setAddress(peer); target.setPort(dataPort);
        if (gapSize > 0 || probeSize > 0) {
            int request = requestFor(expected, System.nanoTime());
            if (request >= 0) receivedMask[request] |= 1L << distance(rangeStart[request], expected);
        }
        if (tailSize > 0 && distance(tailStart, expected) >= tailSize) tailSize = 0;
        expected = (expected + 1) & 0xFFFF;
        lastDelivered = System.nanoTime();
    }

    /**
     * Payload type is compared without the top bit, so marker changes still match.
     */
    private boolean matchesStream(byte[] packet, int offset) { return (packet[offset + 1] & 0x7F) == payloadType
            && ssrc(packet, offset) == ssrc; }

    private static boolean matches(byte[] left, byte[] right) {
        return ((left[1] ^ right[1]) & 0x7F) == 0 && ssrc(left, 0) == ssrc(right, 0);
    }

    private static boolean validRtp(byte[] packet, int offset, int length) {
        return length >= MIN_PACKET && length <= MAX_PACKET && (packet[offset] & 0xFF) == 0x80;
    }

    private static int ssrc(byte[] packet, int offset) { return (u16(packet, offset + 8) << 16)
            | u16(packet, offset + 10); }

    private static int u16(byte[] packet, int offset) { return ((packet[offset] & 0xFF) << 8)
            | (packet[offset + 1] & 0xFF); }

    /**
     * Forward distance modulo 65536, e.g. 65530 to 3 is 9; a step backward yields 0x8000 or more.
     */
    private static int distance(int from, int to) { return (to - from) & 0xFFFF; }

    public synchronized String summary() { return "Music RTP requests=" + requests + " requested=" + requested
            + " recovered=" + recovered + " unavailable=" + unavailable + " skipped=" + skipped
            + " late=" + late + " unmatched=" + unmatched + " duplicates=" + duplicates
            + " sendErrors=" + sendErrors + " maxReplyMs=" + maxReplyMs + " maxLateMs=" + maxLateMs
            + " lastRejected=" + lastRejected
            + " overLimit=" + overLimit + " rateLimited=" + rateLimited + " timedOut=" + timedOut
            + " maxOriginalGapMs=" + maxOriginalGapMs + " maxOriginalMissing=" + largestOriginalGap
            + " paired=" + pairedRequests + " rescueWaits=" + rescueWaits
            + " probes=" + probes + " probeRecovered=" + probeRecovered
            + " queuePressure=" + queuePressure + " retries=" + retries
            + " retryRequested=" + retryRequested + " spacedRetries=" + spacedRetries
            + " extendedWaits=" + extendedWaits
            + " tailAttempts=" + tailAttempts + " tailRecovered=" + tailRecovered; }
}
