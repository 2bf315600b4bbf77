/*
 * Carries out audio-focus requests and abandons for the coordinator it wraps. It reads the
 * coordinator's manager, listeners and active track map, and stores the requests it builds back
 * into the coordinator. On API 26 and up, each request is built from the track's stored
 * AudioAttributes with callbacks on the main looper, and it is kept so the matching abandon can
 * release it; older releases use the legacy listener-based calls. Without an AudioManager, the
 * request and abandon methods do nothing or return 0, and outcomes are reported through the
 * coordinator's report callback, whose failures are ignored.
 */
package com.evvelin.xcertplay.media;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evvelin.xcertplay.compat.RealApi;

import java.util.LinkedHashMap;

public final class AudioFocusPort {
    public final AudioFocusCoordinator coordinator;

    public AudioFocusPort(AudioFocusCoordinator audioFocusCoordinator) {
        this.coordinator = audioFocusCoordinator;
    }

    /**
     * Releases main focus. On API 26 and up a missing stored request is skipped, yet request is
     * still cleared and the abandon is still reported.
     */
    public final void abandon() {
        AudioFocusCoordinator audioFocusCoordinator = this.coordinator;
        AudioManager audioManager = audioFocusCoordinator.manager;
        if (audioManager != null) {
            if (RealApi.SDK_INT >= 26) {
                AudioFocusRequest audioFocusRequest2 = audioFocusCoordinator.request;
                if (audioFocusRequest2 != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest2);
                }
            } else {
                audioManager.abandonAudioFocus(audioFocusCoordinator.listener);
            }
            audioFocusCoordinator.request = null;
            try {
                audioFocusCoordinator.report.invoke("Audio: focus abandoned");
            } catch (Throwable th) {
            }
        }
    }

    /** Abandons the navigation focus request so the car's own sound comes back. */
    public final void abandonNavigation() {
        AudioFocusCoordinator coordinator = this.coordinator;
        AudioManager manager = coordinator.manager;
        if (manager == null) {
            return;
        }
        if (RealApi.SDK_INT >= 26) {
            AudioFocusRequest request = coordinator.navigationRequest;
            if (request != null) {
                manager.abandonAudioFocusRequest(request);
            }
        } else {
            manager.abandonAudioFocus(coordinator.navigationListener);
        }
        // Clearing the field means a later call on API 26 and up abandons nothing until
        // requestNavigation runs again.
        coordinator.navigationRequest = null;
        try {
            coordinator.report.invoke(
                    "Audio: navigation prompt ended; the car's own sound comes back");
        } catch (Throwable th) {
        }
    }

    /**
     * Requests {@link AudioManager#AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK} focus so the car's own
     * sound ducks under a navigation prompt.
     */
    public final int requestNavigation(Object obj) {
        // obj must be an AudioTrack key in the active map. Below API 26 obj is ignored and focus
        // is requested with the music stream (3) and gain 3. On API 26 and up, a track without an
        // entry or without attributes returns 0 and is not reported. The request is stored before
        // it is sent, so abandonNavigation can release it even when focus is not granted.
        AudioFocusCoordinator coordinator = this.coordinator;
        AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener =
                coordinator.navigationListener;
        AudioManager manager = coordinator.manager;
        if (manager == null) {
            return 0;
        }
        int requestAudioFocus;
        if (RealApi.SDK_INT < 26) {
            requestAudioFocus = manager.requestAudioFocus(onAudioFocusChangeListener, 3, 3);
        } else {
            AudioFocusCoordinator.Entry audioFocusEntry =
                    (AudioFocusCoordinator.Entry) coordinator.active.get((AudioTrack) obj);
            if (audioFocusEntry == null) {
                return 0;
            }
            AudioAttributes attributes = audioFocusEntry.attributes;
            if (attributes == null) {
                return 0;
            }
            AudioFocusRequest build =
                    new AudioFocusRequest.Builder(3)
                            .setAudioAttributes(attributes)
                            .setOnAudioFocusChangeListener(
                                    onAudioFocusChangeListener, new Handler(Looper.getMainLooper()))
                            .build();
            coordinator.navigationRequest = build;
            requestAudioFocus = manager.requestAudioFocus(build);
        }
        try {
            coordinator.report.invoke(
                    "Audio: navigation prompt ducks the car's own sound granted="
                            + requestAudioFocus);
        } catch (Throwable th2) {
        }
        return requestAudioFocus;
    }

    /**
     * Requests main focus for the registered track obj with focus gain i. It returns the
     * AudioManager result, or 0 when there is no manager, when the track is unregistered, or on
     * API 26 and up when attributes are missing. The legacy path picks its stream with streamFor
     * and logs the track's own stream beside it; the modern path stores the request so abandon can
     * release it.
     */
    public final int request(AudioChannel audioChannel, int i, Object obj) {
        AudioFocusCoordinator audioFocusCoordinator = this.coordinator;
        AudioManager.OnAudioFocusChangeListener listener = audioFocusCoordinator.listener;
        LinkedHashMap linkedHashMap = audioFocusCoordinator.active;
        AudioManager audioManager = audioFocusCoordinator.manager;
        if (audioManager == null) {
            return 0;
        }
        AudioFocusCoordinator.Entry audiofocusentry = (AudioFocusCoordinator.Entry) linkedHashMap.get((AudioTrack) obj);
        if (audiofocusentry == null) {
            return 0;
        }
        String message;
        int requestAudioFocus;
        if (RealApi.SDK_INT < 26) {
            int streamFor = streamFor(audioChannel, obj);
            requestAudioFocus = audioManager.requestAudioFocus(listener, streamFor, i);
            int trackStream = audiofocusentry.streamType;
            int size = linkedHashMap.size();
            StringBuilder sb = new StringBuilder("Audio: focus requested (legacy) channel=");
            sb.append(audioChannel);
            sb.append(" stream=");
            sb.append(streamFor);
            sb.append(" track=");
            sb.append(trackStream);
            sb.append(" gain=");
            sb.append(i);
            sb.append(" granted=");
            sb.append(requestAudioFocus);
            sb.append(" activeTracks=");
            sb.append(size);
            message = sb.toString();
        } else {
            AudioAttributes audioAttributes = audiofocusentry.attributes;
            if (audioAttributes == null) {
                return 0;
            }
            AudioFocusRequest build = new AudioFocusRequest.Builder(i)
                            .setAudioAttributes(audioAttributes)
                            .setOnAudioFocusChangeListener(listener, new Handler(Looper.getMainLooper()))
                            .build();
            audioFocusCoordinator.request = build;
            requestAudioFocus = audioManager.requestAudioFocus(build);
            int size2 = linkedHashMap.size();
            message = "Audio: focus requested channel=" + audioChannel + " gain=" + i + " granted=" + requestAudioFocus + " activeTracks=" + size2;
        }
        // The same message goes to logcat and to the report callback, so it is still logged when
        // the callback throws.
        Log.i("DiPlay-AudioFocus", message);
        try {
            audioFocusCoordinator.report.invoke(message);
        } catch (Throwable th) {
        }
        return requestAudioFocus;
    }

    /** Legacy stream type for a focus request; phone audio uses the voice-call stream during a call. */
    public final int streamFor(AudioChannel audioChannel, Object obj) {
        // Falls back to the music stream (3) when there is no manager, for the navigation channel,
        // and for media whose stored stream lies outside 1..8; an unregistered track counts as
        // stream 3. For example, media with stream 5 gives 5, and media with stream 0 gives 3.
        AudioFocusCoordinator coordinator = this.coordinator;
        AudioFocusCoordinator.Entry audioFocusEntry =
                (AudioFocusCoordinator.Entry) coordinator.active.get((AudioTrack) obj);
        int streamType = audioFocusEntry != null ? audioFocusEntry.streamType : 3;
        AudioManager manager = coordinator.manager;
        if (manager == null) {
            return 3;
        }
        boolean booleanValue;
        try {
            // Modes 2 and 3 (in call and in communication) count as a call; if getMode throws, no
            // call is assumed.
            booleanValue = manager.getMode() == 2 || manager.getMode() == 3;
        } catch (Throwable th) {
            booleanValue = false;
        }
        Integer num;
        switch (audioChannel) {
            case PHONE:
                // During a call, phone audio uses the voice-call stream 0; otherwise it uses 3.
                num = !booleanValue ? 3 : 0;
                break;
            case ASSISTANT:
                num = 3;
                break;
            case NAVIGATION:
                num = null;
                break;
            case MEDIA:
                num = (1 <= streamType && streamType < 9) ? streamType : 3;
                break;
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
        return num != null ? num.intValue() : 3;
    }
}
