/*
 * Checks MonoResampler on 16-bit little-endian mono PCM: upsampling interpolates and keeps the
 * last sample between calls, downsampling averages, and equal rates pass the input through.
 */
package com.evvelin.xcertplay.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import kotlin.Pair;

import org.junit.Test;

public class MonoResamplerTest {
    /**
     * The Pair holds the output buffer and its valid length in bytes, and only that many bytes are
     * read as samples.
     */
    private static short[] samples(Pair result) {
        byte[] out = (byte[]) result.getFirst();
        short[] s = new short[(Integer) result.getSecond() / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((out[2 * i] & 255) | (out[2 * i + 1] << 8));
        }
        return s;
    }

    private static byte[] pcm(int... values) {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            b[2 * i] = (byte) values[i];
            b[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return b;
    }

    @Test
    public void upsamplesByInterpolationAcrossCalls() {
        MonoResampler up = new MonoResampler(16000, 48000);
        // Tripling the rate gives three outputs per input, stepping from the previous sample (0 at
        // the start) toward 300. The second call starts from the kept 300.
        assertArrayEquals(new short[]{0, 100, 200}, samples(up.process(2, pcm(300))));
        assertArrayEquals(new short[]{300, 200, 100}, samples(up.process(2, pcm(0))));
    }

    @Test
    public void downsamplesByAveragingAndPassesEqualRates() {
        MonoResampler down = new MonoResampler(48000, 16000);
        // Each output averages three inputs: (-300-200-100)/3 is -200 and (10+20+30)/3 is 20.
        assertArrayEquals(new short[]{-200, 20}, samples(down.process(12, pcm(-300, -200, -100, 10, 20, 30))));
        byte[] same = pcm(7);
        Pair passed = new MonoResampler(48000, 48000).process(2, same);
        // assertEquals compares arrays by reference, so the very same array comes back.
        assertEquals(same, passed.getFirst());
    }
}
