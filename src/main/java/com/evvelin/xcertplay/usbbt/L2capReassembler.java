package com.evvelin.xcertplay.usbbt;

import com.evvelin.xcertplay.airplay.AudioStreamId;
import com.evvelin.xcertplay.media.RendererRestartGate$Entry;

import java.util.Arrays;
import java.util.HashMap;

import kotlin.collections.ArraysKt;

/**
 * Carves complete L2CAP frames out of HCI ACL packets, and paces renderer restarts.
 */
public final class L2capReassembler {
    // Partial frames per ACL handle, or restart entries per audio stream.
    public final HashMap partial;

    /**
     * Every kind starts with its own empty map, which accept and allow both use.
     */
    public L2capReassembler(int kind) {
        switch (kind) {
            case 1:
                partial = new HashMap<>();
                return;
            default:
                partial = new HashMap<>();
                return;
        }
    }

    /** Re-assembles the next complete frame for the packet's handle, or `null` while partial. */
    public byte[] accept(final HciAcl.Packet packet) {
        byte[] bytes = packet.data;
        final int handle = packet.handle;
        // Boundary 1 marks a continuation fragment, which is appended to the bytes buffered for
        // this handle.
        if (packet.boundary == 1) {
            final byte[] buffered = (byte[]) partial.get(handle);
            if (buffered == null) {
                // Continuation with no start. The start was lost, so its length
                // cannot be known.
                return null;
            }
            bytes = ArraysKt.plus(buffered, bytes);
        }

        // Fewer than 4 bytes cannot hold the header yet, so keep buffering.
        if (bytes.length < 4) {
            partial.put(handle, bytes);
            return null;
        }
        // The first two bytes are the little-endian payload length; the header is 4 bytes.
        final int frameBytes = 4 + (bytes[0] & 0xff | (bytes[1] & 0xff) << 8);
        if (frameBytes > 65539) {
            partial.remove(handle);
            return null;
        }
        if (bytes.length < frameBytes) {
            partial.put(handle, bytes);
            return null;
        }

        partial.remove(handle);
        // Any bytes past the frame end are dropped, not kept for the next frame.
        return Arrays.copyOf(bytes, frameBytes);
    }

    /**
     * Whether another renderer restart may begin for this stream. The interval
     * between allowed restarts doubles each time, up to 30 seconds.
     */
    public synchronized boolean allow(final AudioStreamId stream, final long nowNanoseconds) {
        RendererRestartGate$Entry entry = (RendererRestartGate$Entry) partial.get(stream);
        // The first call for a stream is always allowed.
        if (entry == null) {
            partial.put(stream, new RendererRestartGate$Entry(nowNanoseconds));
            return true;
        }
        // Comparing differences keeps this correct even when the clock values are negative.
        if (nowNanoseconds - entry.lastNs < entry.delayNs) {
            return false;
        }
        entry.lastNs = nowNanoseconds;
        // For example, a 20 s delay doubles to 40 s and is capped at 30 s.
        entry.delayNs = Math.min(entry.delayNs * 2L, 30000000000L);
        return true;
    }
}
