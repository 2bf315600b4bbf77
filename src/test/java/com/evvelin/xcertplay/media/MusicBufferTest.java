/*
 * Checks the media buffer presets and AdaptiveMusicBuffer: when automatic sizing is chosen, how
 * much capacity it asks for, and how many bytes it refills per write. select returns -1 to mean
 * automatic, and a buffer size saved in the xcertplay_airplay preferences turns automatic sizing
 * off.
 */
package com.evvelin.xcertplay.media;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicBufferTest {
    @Test
    public void mediaBufferPresetsFallBackTo300() {
        assertEquals(150, MediaAudioBuffer.sanitize(150));
        // A value outside the presets, such as 120, falls back to 300.
        assertEquals(300, MediaAudioBuffer.sanitize(120));
    }

    @Test
    public void automaticOnlyForDefaultMediaLatencyWithoutSavedSize() {
        Context context = RuntimeEnvironment.getApplication();
        // The audio type matches regardless of case. A fourth argument of 23 instead of 24 already
        // turns automatic sizing off.
        assertEquals(-1, AdaptiveMusicBuffer.select(context, "Media", 300, 24));
        assertEquals(300, AdaptiveMusicBuffer.select(context, "media", 300, 23));
        assertEquals(300, AdaptiveMusicBuffer.select(context, "navigation", 300, 30));
        assertEquals(150, AdaptiveMusicBuffer.select(context, "media", 150, 30));
        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putInt("media_buffer_ms", 300).commit();
        assertEquals(300, AdaptiveMusicBuffer.select(context, "media", 300, 30));
    }

    @Test
    public void musicTargetGetsHeadroomAndKeepsAWriteChunkFree() {
        // 4800 is 4000 with a fifth added as headroom. A first argument of 8000 already exceeds
        // that, so it is kept.
        assertEquals(4800, AdaptiveMusicBuffer.capacityBytes(1000, 4000));
        assertEquals(8000, AdaptiveMusicBuffer.capacityBytes(8000, 4000));
        AudioTrack track = new AudioTrack.Builder()
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(44100)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(4000).build();
        // A stereo 16-bit frame is four bytes, so 4000 bytes are 1000 frames.
        assertEquals(1000, track.getBufferSizeInFrames());
        // Music on channel 1 aims at half the minimum (1000 bytes), capped at 4000 - 2048 bytes.
        assertEquals(1000, AdaptiveMusicBuffer.refillBytes(track, 1, 500, 2000));
        assertEquals(1952, AdaptiveMusicBuffer.refillBytes(track, 1, 3000, 2000));
        track.release();
    }
}
