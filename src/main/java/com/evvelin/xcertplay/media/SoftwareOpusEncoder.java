package com.evvelin.xcertplay.media;

import android.util.Log;

import androidx.core.util.ObjectsCompat;

import io.github.jaredmdobson.concentus.OpusEncoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.EmptyList;

/**
 * Software Opus microphone encoder backed by Concentus.
 */
public final class SoftwareOpusEncoder implements MicrophoneOpusEncoder {
    private static final String TAG = "xcertplay-usb";

    /** Accepted PCM frame sizes in samples. */
    public static final Set VALID_FRAME_SAMPLES = ArraysKt.toSet(new Integer[]{120, 240, 480, 960, 1920, 2880});

    /** Packets counted as the start-up period and kept out of the steady-state stats. */
    private static final int BOOTSTRAP_PACKETS = 10;

    public volatile boolean closed;

    /** Diagnostic counters. */
    public long encodeNanosMax;
    public int packets;
    public long steadyNanosMax;
    public long steadyNanosTotal;

    public final OpusEncoder encoder;

    /** 16-bit sample buffer used as the encoder input. */
    public final short[] samples;

    /** Output packet buffer; 1275 bytes is the largest single Opus packet. */
    public final byte[] packet;

    public SoftwareOpusEncoder(OpusEncoder encoder) {
        this.encoder = encoder;
        // 2880 is the largest size in VALID_FRAME_SAMPLES, so the conversion loop never writes
        // past this buffer.
        samples = new short[2880];
        packet = new byte[1275];
    }

    @Override
    public final void close() {
        // encode is synchronized but close is not, so encode rechecks the volatile flag on entry.
        // A repeated close logs nothing.
        if (closed) {
            return;
        }
        closed = true;
        try {
            Log.i(TAG, "Opus microphone (software) stopped " + stats());
        } catch (RuntimeException e) {
            // Logging failures are ignored.
        }
    }

    /** Encodes one 16-bit little-endian PCM frame; returns no packet for unsupported sizes. */
    @Override
    public final synchronized List encode(byte[] pcm) {
        if (closed) {
            return EmptyList.INSTANCE;
        }

        int sampleCount = pcm.length / 2;
        // An odd byte count cannot be whole 16-bit samples. Any other size is rejected with an
        // empty list rather than an exception. Example: 1920 bytes gives 960 samples, which is
        // accepted.
        if (pcm.length % 2 != 0 || !VALID_FRAME_SAMPLES.contains(sampleCount)) {
            return EmptyList.INSTANCE;
        }

        for (int i = 0; i < sampleCount; i++) {
            // Masking stops the low byte from sign-extending, while the high byte keeps its sign.
            // Bytes 0x00, 0x80 give -32768.
            int lo = pcm[i * 2] & 0xFF;
            int hi = pcm[i * 2 + 1];
            samples[i] = (short) ((hi << 8) | lo);
        }

        long t0 = System.nanoTime();
        int length;
        try {
            length = encoder.encode(samples, 0, sampleCount, packet, 0, packet.length);
        } catch (Exception e) {
            // Encoder exceptions are logged and swallowed, and none of the counters change.
            try {
                Log.w(TAG, "software Opus encode failed", e);
            } catch (RuntimeException ignored) {
                // Logging failures are ignored.
            }
            return EmptyList.INSTANCE;
        }
        long elapsed = System.nanoTime() - t0;
        if (length <= 0) {
            return EmptyList.INSTANCE;
        }

        // Only successful, non-empty packets are counted.
        packets++;
        // This maximum covers every packet, including the first ten.
        if (elapsed > encodeNanosMax) {
            encodeNanosMax = elapsed;
        }
        if (packets > BOOTSTRAP_PACKETS) {
            steadyNanosTotal += elapsed;
            if (elapsed > steadyNanosMax) {
                steadyNanosMax = elapsed;
            }
        }
        // Log the first few packets and every 250th one.
        if (packets <= 3 || packets % 250 == 0) {
            // The copy is returned because the packet buffer is reused and overwritten on the next
            // call.
            byte[] packetBytes = Arrays.copyOf(packet, length);
            try {
                byte[] head = Arrays.copyOf(packetBytes, Math.min(length, 8));
                Log.i(TAG,
                        "Opus microphone (software) packet=" + packets + " bytes=" + length
                        + " head=" + ObjectsCompat.toHexString(head) + " " + stats());
            } catch (RuntimeException e) {
                // Logging failures are ignored.
            }
            return Collections.singletonList(packetBytes);
        }
        return Collections.singletonList(Arrays.copyOf(packet, length));
    }

    @Override
    public final boolean getAvailable() {
        return !closed;
    }

    /** Short log label. */
    @Override
    public final String getLabel() {
        return "software";
    }

    public final synchronized String stats() {
        int steadyCount = packets - BOOTSTRAP_PACKETS;
        // The average covers only packets after the first ten, and reads -1 until one exists.
        // Example: 20 packets totalling 500,000 ns steady time gives 500,000 / 10 / 1000 = 50 us.
        long steadyAvgUs = steadyCount > 0 ? steadyNanosTotal / steadyCount / 1000 : -1L;
        return "packets=" + packets + " steadyAvgUs=" + steadyAvgUs
                + " steadyMaxUs=" + steadyNanosMax / 1000
                + " firstFramesMaxUs=" + encodeNanosMax / 1000;
    }
}
