/*
 * Maps the system volume keys and volume-changed broadcasts onto the stream that projected music
 * actually plays on. playingRoute picks that stream from the sink's playing media tracks, and
 * adjustKey steps it. receive keeps one controller per follower in a weakly keyed map and feeds
 * each broadcast to update, which compares it with the current output stream. A change on the
 * output restores unity gain at once. An acceptable change on another stream goes to
 * VolumeSourcePolicy, and when it is accepted, run applies the policy's stream and gain 350 ms
 * later on the main thread.
 */
package com.evvelin.xcertplay.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.evvelin.xcertplay.usbbt.UsbBtHostLambda6;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Follows system volume broadcasts: a change on the music output resets the separate gain, while a
 * change on another stream is handed to the volume policy and applied as music gain after a delay.
 */
public final class MusicVolumeControl implements Runnable {
    private static final String PREFIX = "android." + "media." + "EXTRA_VOLUME_STREAM_";
    /**
     * Weak keys let a controller go once its follower is no longer referenced; the controller in
     * turn holds its follower only weakly through owner.
     */
    private static final WeakHashMap<KeyVolumeFollower, MusicVolumeControl> controls = new WeakHashMap<>();

    private final WeakReference<KeyVolumeFollower> owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final VolumeSourcePolicy policy = new VolumeSourcePolicy();
    private static final int UNSET = -1;
    /**
     * Output stream seen by the last update; when it changes, the policy and gain are reset.
     */
    private int output = UNSET;

    private MusicVolumeControl(KeyVolumeFollower follower) {
        owner = new WeakReference<>(follower);
    }

    /** Returns the single stream of the playing media tracks, or -1 if there is none or it is ambiguous. */
    public static int playingRoute(AndroidMediaSink sink, AudioManager audio) {
        // Returns -1 outside the normal audio mode, when any playing track is not a media track,
        // or when two playing tracks report different streams; tracks that are not playing are
        // skipped, so with none playing the result is -1.
        if (sink == null || audio == null) return -1;
        try {
            // Only in the normal audio mode, never during a call.
            if (audio.getMode() != AudioManager.MODE_NORMAL) return -1;
            int stream = -1;
            for (AudioRenderer renderer : sink.audioRenderers.values()) {
                AudioTrack track = renderer.track;
                if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED
                        || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) continue;
                if (!"media".equalsIgnoreCase(renderer.format.audioType)) return -1;
                // A track built from attributes reports no stream; the one it was made for is kept
                // with its focus entry.
                Object entry = sink.audioFocusCoordinator.active.get(track);
                int candidate = entry instanceof AudioFocusCoordinator.Entry
                        ? ((AudioFocusCoordinator.Entry) entry).streamType : track.getStreamType();
                // A negative stream means the route cannot be named, so no single stream is
                // returned.
                if (candidate < 0 || (stream != -1 && stream != candidate)) return -1;
                stream = candidate;
            }
            return stream;
        } catch (RuntimeException e) {
            Log.w("CarUp-Volume", "Cannot identify a playing music route", e);
            return -1;
        }
    }

    /** Steps the playing music route on volume key down; returns true when the key is consumed. */
    public static boolean adjustKey(AndroidMediaSink sink, KeyEvent event) {
        int key = event.getKeyCode();
        if (sink == null || (key != KeyEvent.KEYCODE_VOLUME_UP && key != KeyEvent.KEYCODE_VOLUME_DOWN)
                || event.isCanceled() || (event.getAction() != KeyEvent.ACTION_DOWN
                && event.getAction() != KeyEvent.ACTION_UP)) return false;
        try {
            AudioManager audio = sink.audioFocusCoordinator.manager;
            int stream = playingRoute(sink, audio);
            if (stream < 0) return false;
            // Key up changes nothing but is still consumed, matching the key down handled here.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                audio.adjustStreamVolume(stream,
                        key == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE :
                                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
            return true;
        } catch (RuntimeException e) {
            Log.w("CarUp-Volume", "System volume key fallback", e);
            // Returning false on failure leaves the key unconsumed, so the caller can pass it on.
            return false;
        }
    }

    public static void receive(KeyVolumeFollower follower, Intent intent) {
        if (!follower.registered || follower.audio == null || intent == null ||
                !"android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) return;
        int stream = intent.getIntExtra("android." + "media." + "EXTRA_VOLUME_STREAM_TYPE", -1);
        int value = intent.getIntExtra("android." + "media." + "EXTRA_VOLUME_STREAM_VALUE", -1);
        // Broadcasts without a stream or value are ignored, as are values above the stream's
        // maximum.
        if (stream < 0 || value < 0) return;
        try {
            int max = follower.audio.getStreamMaxVolume(stream);
            if (max <= 0 || value > max) return;
            MusicVolumeControl control = controls.get(follower);
            // The controller is created on the first valid broadcast for this follower.
            if (control == null) controls.put(follower, control = new MusicVolumeControl(follower));
            control.update(follower, stream, intent.getIntExtra(PREFIX + "TYPE_ALIAS", -1), value, max);
        } catch (RuntimeException e) {
            Log.w("CarUp-Volume", "Cannot read system volume", e);
        }
    }

    private static int outputStream(KeyVolumeFollower follower) {
        // The sink is reached through the follower's gain callback.
        AndroidMediaSink sink = ((UsbBtHostLambda6) (Object) follower.onGain).sink;
        synchronized (sink.audioFocusCoordinator) {
            // The first initialized music track with a known stream wins, read under the
            // coordinator's lock; without one, the sink's media channel is used when positive,
            // otherwise STREAM_MUSIC.
            for (AudioTrack track : (Set<AudioTrack>) sink.audioFocusCoordinator.musicTracks)
                if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                    int stream = track.getStreamType();
                    if (stream >= 0) return stream;
                }
        }
        return sink.mediaChannel > 0 ? sink.mediaChannel : AudioManager.STREAM_MUSIC;
    }

    private void update(KeyVolumeFollower follower, int stream, int alias, int volume, int max) {
        int output = outputStream(follower);
        // On an output change, any pending delayed apply is dropped and the previous gain is
        // returned to unity before the new stream is recorded.
        if (this.output != output) {
            main.removeCallbacks(this);
            policy.reset();
            if (appliedGain != 1f) apply(follower, output, 1f);
            this.output = output;
        }
        // A change on another stream is offered to the policy only in the normal audio mode, not for
        // the voice call and DTMF streams, and only when its alias is unset or the stream itself.
        if (stream != output && alias != output) {
            if (follower.audio.getMode() != AudioManager.MODE_NORMAL ||
                    stream == AudioManager.STREAM_VOICE_CALL || stream == AudioManager.STREAM_DTMF ||
                    (alias >= 0 && alias != stream)) return;
            // Only an accepted offer schedules run, 350 ms later.
            if (policy.offer(stream, volume, max, SystemClock.uptimeMillis())) main.postDelayed(this, 350L);
            return;
        }
        // A change on the output stream itself cancels the delayed apply, marks a native event in
        // the policy and restores unity gain.
        main.removeCallbacks(this);
        policy.nativeEvent(SystemClock.uptimeMillis());
        apply(follower, output, 1f);
    }

    @Override
    public void run() {
        KeyVolumeFollower follower = owner.get();
        if (follower == null || !follower.registered) return;
        try {
            // A negative stream from the policy means nothing to apply; the apply is also skipped
            // when the audio mode has left normal or the output stream has changed since the
            // offer.
            int effectiveOutput = policy.finish(SystemClock.uptimeMillis());
            if (effectiveOutput >= 0 && follower.audio.getMode() == AudioManager.MODE_NORMAL
                    && outputStream(follower) == output)
                apply(follower, effectiveOutput, policy.gain());
        } catch (RuntimeException e) {
            Log.w("CarUp-Volume", "Cannot apply independent volume control", e);
        }
    }

    /**
     * Shared with update, which checks appliedGain to decide whether the old output needs
     * restoring to unity.
     */
    private int appliedStream = UNSET;
    private float appliedGain = 1f;

    private void apply(KeyVolumeFollower follower, int stream, float value) {
        // Repeats are skipped, so the callback and the preference write run only on a change.
        if (appliedStream == stream && appliedGain == value) return;
        follower.onGain.invoke(stream, value);
        // The stream is saved only when it changes, not on gain-only updates.
        if (appliedStream != stream)
            follower.app.getSharedPreferences("free_auto_key_volume", Context.MODE_PRIVATE).edit()
                    .putInt("followed_music_stream", stream).apply();
        appliedStream = stream;
        appliedGain = value;
    }
}
