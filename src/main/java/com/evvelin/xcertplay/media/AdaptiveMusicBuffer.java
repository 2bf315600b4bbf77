/*
 * Sizes an AudioTrack's buffer and refill target for music: select decides whether the default
 * media latency becomes AUTOMATIC, initialFrames sets a starting buffer, and refillBytes grows the
 * buffer and keeps each write below its real capacity. Bytes become frames by dividing by channel
 * count times two, and a refused resize leaves the track as it was.
 */
package com.evvelin.xcertplay.media;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Build;

public final class AdaptiveMusicBuffer {

    private static final int AUTOMATIC = -1;
    /**
     * Space kept free when capping a refill, so that one write chunk still fits in the buffer.
     */
    private static final int WRITE_CHUNK_BYTES = 2_048;

    private AdaptiveMusicBuffer() {}

    /**
     * Returns {@code AUTOMATIC} for the default 300 ms media latency on N and later, unless a media buffer
     * size was saved in the preferences; otherwise the given latency.
     */
    public static int select(Context context, String channelName, int latencyMs, int sdkInt) {
        if (sdkInt < Build.VERSION_CODES.N
                || latencyMs != 300
                || !"media".equalsIgnoreCase(channelName)) {
            return latencyMs;
        }
        // Only the key's presence matters, not its value: SDK 28, 300 ms, "Media" and no saved key
        // returns AUTOMATIC.
        boolean configured = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                .contains("media_buffer_ms");
        return configured ? latencyMs : AUTOMATIC;
    }

    public static int capacityBytes(int minimumBytes, int musicTargetBytes) {
        // Add 20% headroom over the music target; the minimum stays the floor.
        int extraHeadroom = musicTargetBytes / 5;
        // Example: target 10000 and minimum 8000 give 12000.
        return Math.max(minimumBytes, musicTargetBytes + extraHeadroom);
    }

    public static int initialFrames(AudioTrack track, int minimumBytes) {
        int frameSize = track.getChannelCount() * 2;
        if (frameSize > 0) resize(track, minimumBytes / frameSize);
        // Reads the size back, because the platform may grant a different size or refuse the
        // request.
        return track.getBufferSizeInFrames();
    }

    public static int refillBytes(AudioTrack track, int channel, int targetBytes, int minimumBytes) {
        int frameSize = track.getChannelCount() * 2;
        if (frameSize <= 0 || minimumBytes <= 0) return targetBytes;

        int musicTargetBytes = channel == 1
                ? minimumBytes / 2
                : minimumBytes;

        // Example: minimum 10000 on channel 1 gives a target of 5000 and a capacity of 7000 bytes,
        // which is 1750 frames in stereo.
        int musicCapacityBytes = musicTargetBytes + (minimumBytes / 5);
        int capacityFrames = musicCapacityBytes / frameSize;

        // The buffer only ever grows here, and only for channel values up to 2.
        if (channel <= 2 && capacityFrames > track.getBufferSizeInFrames()) {
            resize(track, capacityFrames);
        }

        int bufferFrames = track.getBufferSizeInFrames();
        if (bufferFrames <= 0) return targetBytes;

        int playoutCapacityGuardBytes = Math.max(
                frameSize,
                (bufferFrames * frameSize) - WRITE_CHUNK_BYTES
        );

        // Continuing the example: 1750 frames hold 7000 bytes, so the guard is 4952, and a
        // 3000-byte target rises to 5000 and is then capped at 4952.
        return Math.min(Math.max(targetBytes, musicTargetBytes), playoutCapacityGuardBytes);
    }

    private static void resize(AudioTrack track, int requestedFrames) {
        try {
            track.setBufferSizeInFrames(requestedFrames);
        } catch (RuntimeException ignored) {
            // The platform may refuse the size; the track keeps its current buffer.
        } catch (LinkageError ignored) {}
    }

}
