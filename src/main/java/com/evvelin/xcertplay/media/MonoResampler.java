/*
 * Converts 16-bit little-endian mono PCM from one sample rate to another as a stream. Position
 * state, the interpolation anchor, the averaging sum and the output buffer persist across process
 * calls, so a signal split into chunks resamples as if processed whole. The returned pair refers
 * to the shared output buffer, which the next call overwrites, so callers must consume it first.
 */
package com.evvelin.xcertplay.media;

import kotlin.ranges.RangesKt;
import kotlin.Pair;

public final class MonoResampler {
    public long acc;
    public int count;
    public final int inRate;
    public final int outRate;
    /**
     * Grown on demand and never shrunk; it is reused across calls.
     */
    public byte[] out = new byte[0];
    /**
     * phase counts in units of the two rates: when upsampling it is the position between previous
     * and the current sample over outRate, and when downsampling it accumulates outRate per input
     * sample until it reaches inRate.
     */
    public int phase;
    public int previous;

    public MonoResampler(int inRate, int outRate) {
        this.inRate = inRate;
        this.outRate = outRate;
    }

    /** Resamples 16-bit little-endian mono PCM; returns the output buffer and its valid length. */
    public final Pair process(int length, byte[] pcm) {
        int inRate = this.inRate;
        int outRate = this.outRate;
        if (inRate == outRate) {
            // Equal rates return the caller's own array unchanged, with no copy.
            return new Pair(pcm, Integer.valueOf(length));
        }
        // An odd trailing byte is ignored.
        int samples = length / 2;
        // This covers the exact ratio plus two spare samples for phase carried over from the
        // previous call; for example 640 bytes from 16000 to 48000 Hz gives (960 + 2) * 2 = 1924
        // bytes.
        int needed = (((int) ((((long) outRate) * ((long) samples)) / ((long) inRate))) + 2) * 2;
        if (this.out.length < needed) {
            this.out = new byte[needed];
        }
        int written = 0;
        for (int index = 0; index < samples; index++) {
            int offset = index * 2;
            // The low byte is masked to unsigned, and the high byte keeps its sign through the
            // shift, giving a signed 16-bit value.
            short sample = (short) ((pcm[offset] & 255) | (pcm[offset + 1] << 8));
            if (outRate >= inRate) {
                // Upsampling: linear interpolation between the previous and the current sample
                while (true) {
                    int phase = this.phase;
                    if (phase >= outRate) {
                        break;
                    }
                    int previous = this.previous;
                    // Computes previous + (sample - previous) * phase / outRate in 64-bit
                    // arithmetic; from 16000 to 48000 Hz, phases 0, 16000 and 32000 give three
                    // outputs per input. The anchor starts at 0, so the first outputs ramp up from
                    // silence.
                    int value = RangesKt.coerceIn(((int) ((((long) (sample - previous)) * ((long) phase)) / ((long) outRate))) + previous, -32768, 32767);
                    int high = written + 1;
                    byte[] buffer = this.out;
                    buffer[written] = (byte) value;
                    buffer[high] = (byte) (value >> 8);
                    written = high + 1;
                    this.phase += inRate;
                }
                // The remainder beyond outRate carries into the next input sample, so non-integer
                // ratios stay aligned across calls.
                this.phase -= outRate;
                this.previous = sample;
            } else {
                // Downsampling: average the samples that fall into one output sample
                long sum = this.acc + sample;
                this.acc = sum;
                int n = this.count + 1;
                this.count = n;
                int phase = this.phase + outRate;
                this.phase = phase;
                // From 48000 to 16000 Hz, every third sample reaches inRate and the three are
                // averaged; for a ratio such as 44100 to 16000, groups of two or three samples
                // alternate, and the leftover phase carries forward.
                if (phase >= inRate) {
                    this.phase = phase - inRate;
                    int value = (int) (sum / n);
                    if (value > 32767 || value < -32768) {
                        value = value > 0 ? 32767 : -32768;
                    }
                    int high = written + 1;
                    byte[] buffer = this.out;
                    buffer[written] = (byte) value;
                    buffer[high] = (byte) (value >> 8);
                    written = high + 1;
                    this.acc = 0L;
                    this.count = 0;
                }
            }
        }
        return new Pair(this.out, Integer.valueOf(written));
    }
}
