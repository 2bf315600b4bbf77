/*
 * Sets an AudioTrack's gain, through setVolume when RealApi.SDK_INT is 21 or higher, otherwise as
 * equal left and right stereo volumes.
 */
package com.evvelin.xcertplay.compat;

import android.media.AudioTrack;

import java.util.Objects;

public abstract class AudioCompat {
    public static void setVolume(AudioTrack audioTrack, float f) {
        Objects.requireNonNull(audioTrack, "track");
        if (RealApi.SDK_INT >= 21) {
            audioTrack.setVolume(f);
        } else {
            audioTrack.setStereoVolume(f, f);
        }
    }
}
