/*
 * Tracks AudioTracks by channel and turns audio-focus changes into per-track volume. The
 * constructor fetches the AudioManager from the context and builds an AudioFocusMachine around an
 * AudioFocusPort that points back here. It also sets two listeners: the main one passes each focus
 * change to the machine and applies any gain it returns through setVolume, while the navigation
 * one only reports the change. Without a context or an audio service, manager stays null.
 */
package com.evvelin.xcertplay.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.evvelin.xcertplay.compat.AudioCompat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AudioFocusCoordinator {
    public final boolean enabled;
    public final Function1<String, Unit> report;
    public final AudioManager manager;
    /**
     * Maps each registered AudioTrack to its Entry in insertion order; the port looks tracks up
     * here to find their attributes and stream types.
     */
    public final LinkedHashMap active;
    public final AudioManager.OnAudioFocusChangeListener listener;
    public final AudioManager.OnAudioFocusChangeListener navigationListener;
    public final AudioFocusMachine machine;
    /**
     * Holds the tracks whose volume is also scaled by keyGain; because the keys are weak, an
     * unreferenced track drops out without being removed explicitly.
     */
    public final Set musicTracks;
    public AudioFocusRequest request;
    /** Focus request that ducks the car's own sound during a navigation prompt. */
    public AudioFocusRequest navigationRequest;
    public float keyGain;
    public float duckGain;

    public AudioFocusCoordinator(Context context, boolean enabled, Function1<String, Unit> report) {
        this.enabled = enabled;
        this.report = report;
        Object systemService;
        if (context != null) {
            systemService = context.getSystemService("audio");
        } else {
            systemService = null;
        }
        AudioManager audioManager = null;
        if (systemService instanceof AudioManager) {
            audioManager = (AudioManager) systemService;
        }
        this.manager = audioManager;
        this.active = new LinkedHashMap();
        this.machine = new AudioFocusMachine(enabled, new AudioFocusPort(this));
        // Holds this object's lock while handing the change to the machine. The report call is
        // wrapped so a failing reporter cannot stop the gain, and a null result leaves volumes
        // unchanged.
        this.listener = focusChange -> {
            synchronized (this) {
                Number number;
                try {
                    this.report.invoke(
                            "Audio: focus change=" + focusChange + " activeTracks=" + this.active.size());
                } catch (Throwable th) {
                }
                number = this.machine.onFocusChange(focusChange);
                if (number != null) {
                    setVolume(number.floatValue());
                }
            }
        };
        this.navigationListener = focusChange -> {
            try {
                this.report.invoke("Audio: navigation focus change=" + focusChange);
            } catch (Throwable th) {
            }
        };
        this.musicTracks = Collections.newSetFromMap(new WeakHashMap());
        this.keyGain = 1.0f;
        this.duckGain = 1.0f;
    }

    /**
     * Checks cases in order: no manager gives none, and navigation gives duck-car or overlay
     * depending on whether the machine holds navigation focus. Media with focus disabled gives
     * media-keys, and anything else gives held:<channel>, or none when the machine holds nothing.
     */
    public final synchronized String describe(AudioChannel audioChannel) {
        String str;
        Intrinsics.checkNotNullParameter(audioChannel, "channel");
        if (this.manager == null) {
            str = "none";
        } else if (audioChannel == AudioChannel.NAVIGATION) {
            str = this.machine.navigationHeld ? "duck-car" : "overlay";
        } else if (audioChannel == AudioChannel.MEDIA && !this.enabled) {
            str = "media-keys";
        } else {
            AudioChannel audioChannel2 = this.machine.held;
            if (audioChannel2 == null || (str = "held:" + audioChannel2) == null) {
                str = "none";
            }
        }
        return str;
    }

    /**
     * Forgets every track, then calls the machine's releaseAll; keyGain and duckGain keep their
     * last values.
     */
    public final synchronized void releaseAll() {
        this.active.clear();
        this.musicTracks.clear();
        this.machine.releaseAll();
    }

    /**
     * Not synchronized itself; the main listener calls it while holding this object's lock.
     * Navigation tracks are skipped, other tracks get f, and music tracks get f*keyGain: with
     * f=0.2 and keyGain=0.5, a music track plays at 0.1 and a phone track at 0.2. A track whose
     * volume call throws is skipped.
     */
    public final void setVolume(float f) {
        this.duckGain = f;
        for (Map.Entry entry : (Set<Map.Entry>) this.active.entrySet()) {
            AudioTrack audioTrack = (AudioTrack) entry.getKey();
            if (((Entry) entry.getValue()).channel != AudioChannel.NAVIGATION) {
                float musicGain = this.musicTracks.contains(audioTrack) ? f * this.keyGain : f;
                try {
                    AudioCompat.setVolume(audioTrack, musicGain);
                } catch (Throwable th) {
                }
            }
        }
    }

    /**
     * Registration record for one track; attributes may be null, and in that case focus requests
     * on API 26 and up return 0.
     */
    public static final class Entry {
        public final AudioChannel channel;
        public final AudioAttributes attributes;
        public final int streamType;

        public Entry(AudioChannel audioChannel, AudioAttributes audioAttributes, int i) {
            Intrinsics.checkNotNullParameter(audioChannel, "channel");
            this.channel = audioChannel;
            this.attributes = audioAttributes;
            this.streamType = i;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Entry)) {
                return false;
            }
            Entry other = (Entry) obj;
            if (this.channel != other.channel) {
                return false;
            }
            // areEqual treats two null attribute values as equal.
            if (!Intrinsics.areEqual(this.attributes, other.attributes)) {
                return false;
            }
            return this.streamType == other.streamType;
        }

        public final int hashCode() {
            int hashCode = this.channel.hashCode() * 31;
            AudioAttributes audioAttributes = this.attributes;
            return Integer.hashCode(this.streamType) + ((hashCode + (audioAttributes == null ? 0 : audioAttributes.hashCode())) * 31);
        }

        public final String toString() {
            StringBuilder sb = new StringBuilder("Entry(channel=");
            sb.append(this.channel);
            sb.append(", attributes=");
            sb.append(this.attributes);
            sb.append(", streamType=");
            sb.append(this.streamType);
            sb.append(')');
            return sb.toString();
        }
    }
}
