/*
 * Routes media into Android per screen and per audio stream. Video frames for each screen type go
 * to a VideoDecoder built on first use, audio streams get one AudioRenderer per AudioStreamId, and
 * microphone uplinks, call-audio mode and audio focus are tracked alongside. Per-screen state
 * (surface, size, pending codec, recovery and diagnostic handlers) lives in concurrent maps keyed
 * by screen type, so it can be set before or after the decoder exists. Screen activity is mirrored
 * to a listener under screenStateLock, and close tears everything down, after which videoFrame
 * drops input because the recovery executor is shut down.
 */
package com.evvelin.xcertplay.media;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.Surface;

import com.evvelin.xcertplay.CarPlayHostActivity;
import com.evvelin.xcertplay.airplay.AudioFormat;
import com.evvelin.xcertplay.airplay.AudioStreamId;
import com.evvelin.xcertplay.airplay.CarPlayCallAudio;
import com.evvelin.xcertplay.airplay.VideoCodec;
import com.evvelin.xcertplay.usbbt.L2capReassembler;
import com.evvelin.xcertplay.usbbt.PreferencesLinkKeyStore;
import com.evvelin.xcertplay.usbbt.UsbBtHostLambda6;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Android media sink: owns the video decoders, audio renderers and microphone uplinks per stream. */
public final class AndroidMediaSink {
    /**
     * Fallback decoder size for a screen that has no entry in videoSizes.
     */
    public final int videoWidth;
    public final int videoHeight;
    public final boolean preferSoftwareHevcDecoder;
    public final boolean advancedAudioChannelMapping;
    public final boolean audioFocusEnabled;
    public final int mediaChannel;
    public final int navigationChannel;
    public final int mediaBufferMillis;
    public final Function1 onAudioDiagnostic;
    public final Function1 onMediaAudioChanged;
    public final Function1 onMainVideoWindow;
    public final boolean callAudioOnMedia;
    public final Function1 onMainLoadSecond;
    public final Function1 audioReport;
    /**
     * First-picture counters for screen 110; hasSurface follows whether that screen holds a
     * surface, set by setSurface and cleared by clearSurface.
     */
    public final FirstPictureCounters mainPicture;
    /**
     * Null when there is no application context or no AudioManager; every use checks for null
     * first.
     */
    public final CallAudioMode callAudioMode;
    public final AudioFocusCoordinator audioFocusCoordinator;
    /**
     * Null without an application context; its registered flag tells close whether the volume
     * receiver must be unregistered.
     */
    public final KeyVolumeFollower keyVolumeFollower;
    /**
     * Guards activeScreenTypes and every call to screenStreamActiveChanged, so replays, changes
     * and close cannot interleave.
     */
    public final Object screenStateLock;
    /**
     * Screen types whose stream is active, in the order they became active; a new listener is
     * replayed in that order.
     */
    public final LinkedHashSet activeScreenTypes;
    /**
     * Volatile and set to null by close; it is still read under screenStateLock wherever it is
     * invoked.
     */
    public volatile Function2 screenStreamActiveChanged;
    public final Context appContext;
    public final ConcurrentHashMap surfaces;
    public final ConcurrentHashMap videoDecoders;
    /**
     * Streams currently counted as media audio, guarded by its own monitor; non-empty means media
     * audio is playing.
     */
    public final LinkedHashSet mediaAudioTypes;
    public final ConcurrentHashMap<AudioStreamId, AudioRenderer> audioRenderers;
    /**
     * Restart throttle for dead renderers, queried through allow; onAudioStopped drops a stream's
     * entry from its partial map under its lock.
     */
    public final L2capReassembler rendererRestarts;
    /**
     * Screen type to Pair(width, height), read only when a decoder is built.
     */
    public final ConcurrentHashMap videoSizes;
    public final ConcurrentHashMap microphoneUplinks;
    /**
     * Codec set for a screen before its decoder existed; videoFrame removes and applies it.
     */
    public final ConcurrentHashMap pendingVideoCodec;
    public final ConcurrentHashMap videoRecoveryHandlers;
    public final ConcurrentHashMap videoDiagnosticHandlers;
    /**
     * Screen type to an AtomicBoolean that is true while a recovery for that screen is queued or
     * running.
     */
    public final ConcurrentHashMap recoveryPending;
    /**
     * Its shutdown state also marks the sink closed for videoFrame.
     */
    public final ExecutorService recoveryExecutor;

    public AndroidMediaSink(
        int videoWidth,
        int videoHeight,
        boolean preferSoftwareHevcDecoder,
        boolean advancedAudioChannelMapping,
        boolean audioFocusEnabled,
        int mediaChannel,
        int navigationChannel,
        CarPlayHostActivity activity,
        int reserved,
        Function2 screenStreamActiveChanged,
        int mediaBufferMillis,
        Function1 onAudioDiagnostic,
        Function1 onMediaAudioChanged,
        Function1 onMainVideoWindow,
        boolean callAudioOnMedia,
        Function1 onMainLoadSecond
    ) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.preferSoftwareHevcDecoder = preferSoftwareHevcDecoder;
        this.advancedAudioChannelMapping = advancedAudioChannelMapping;
        this.audioFocusEnabled = audioFocusEnabled;
        this.mediaChannel = mediaChannel;
        this.navigationChannel = navigationChannel;
        this.mediaBufferMillis = mediaBufferMillis;
        this.onAudioDiagnostic = onAudioDiagnostic;
        this.onMediaAudioChanged = onMediaAudioChanged;
        this.onMainVideoWindow = onMainVideoWindow;
        this.callAudioOnMedia = callAudioOnMedia;
        this.onMainLoadSecond = onMainLoadSecond;
        // activity must be non-null here; appContext may still be null, which the later null
        // checks cover.
        Context applicationContext = activity.getApplicationContext();
        this.appContext = applicationContext;
        // Renderer lines go to the same diagnostic output as the sink's own.
        this.audioReport = line -> {
            this.onAudioDiagnostic.invoke(line);
            return Unit.INSTANCE;
        };
        // A failure while building or reporting the capability summary is swallowed so it cannot
        // stop construction.
        try {
            this.audioReport.invoke("Audio: capabilities " + AudioCapabilities.current().summary() + " callOnMedia="
                    + callAudioOnMedia);
        } catch (Throwable ignored) {
        }
        // hasSurface starts false until setSurface runs for screen 110.
        FirstPictureCounters counters = new FirstPictureCounters();
        counters.hasSurface = false;
        this.mainPicture = counters;

        CallAudioMode mode = null;
        if (applicationContext != null) {
            Context context = applicationContext.getApplicationContext();
            // If the audio service is missing or not an AudioManager, callAudioMode stays null.
            Object systemService = context.getSystemService("audio");
            AudioManager audioManager = systemService instanceof AudioManager ? (AudioManager) systemService : null;
            if (audioManager != null) {
                // Call-audio settings live in a private SharedPreferences file named
                // free_auto_call_audio.
                SharedPreferences sharedPreferences = context.getSharedPreferences("free_auto_call_audio", 0);
                mode = new CallAudioMode(context, audioManager, new PreferencesLinkKeyStore(sharedPreferences),
                        line -> {
                            this.onAudioDiagnostic.invoke(line);
                            return Unit.INSTANCE;
                        });
                // Put back the audio settings saved by a run that ended while a call was active.
                // Saved settings are restored only when nothing currently holds the mode, so a
                // call that is live now is not overwritten.
                mode.restoreLeftover();
            }
        }
        this.callAudioMode = mode;
        this.audioFocusCoordinator = new AudioFocusCoordinator(this.appContext, this.audioFocusEnabled,
                this.onAudioDiagnostic);

        KeyVolumeFollower follower = null;
        if (this.appContext != null) {
            // The volume-change receiver stays registered until close; if registering throws,
            // registered stays false and close skips unregistering.
            follower = new KeyVolumeFollower(this.appContext, (Function2) new UsbBtHostLambda6(3, this));
            if (!follower.registered) {
                boolean registered;
                try {
                    follower.app.registerReceiver(follower.receiver,
                            new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
                    registered = true;
                } catch (Throwable e) {
                    registered = false;
                }
                follower.registered = registered;
            }
        }
        this.keyVolumeFollower = follower;
        this.screenStateLock = new Object();
        this.activeScreenTypes = new LinkedHashSet();
        this.screenStreamActiveChanged = screenStreamActiveChanged;
        this.surfaces = new ConcurrentHashMap();
        this.videoDecoders = new ConcurrentHashMap();
        this.mediaAudioTypes = new LinkedHashSet();
        this.audioRenderers = new ConcurrentHashMap();
        this.rendererRestarts = new L2capReassembler(1);
        this.videoSizes = new ConcurrentHashMap();
        this.microphoneUplinks = new ConcurrentHashMap();
        this.pendingVideoCodec = new ConcurrentHashMap();
        this.videoRecoveryHandlers = new ConcurrentHashMap();
        this.videoDiagnosticHandlers = new ConcurrentHashMap();
        this.recoveryPending = new ConcurrentHashMap();
        // A single daemon thread runs recoveries one at a time, so they never overlap and the
        // thread does not keep the process alive.
        this.recoveryExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "video-recovery");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Stores the screen's surface; a decoder built later picks it up from surfaces, and a running
     * one gets it as a queued job so the swap stays in order with frames.
     */
    public final void setSurface(int screenType, Surface surface) {
        Intrinsics.checkNotNullParameter(surface, "surface");
        this.surfaces.put(screenType, surface);
        if (screenType == 110) {
            this.mainPicture.hasSurface = true;
        }
        VideoDecoder videoDecoder = (VideoDecoder) this.videoDecoders.get(Integer.valueOf(screenType));
        if (videoDecoder != null) {
            videoDecoder.queue.offer(new VideoJob.SurfaceChanged(surface));
        }
    }

    public final void clearSurface(int screenType, Surface surface) {
        Intrinsics.checkNotNullParameter(surface, "surface");
        // The two-argument remove clears the entry only if it still holds this surface, so a late
        // clear after a newer setSurface leaves the new surface in place.
        if (this.surfaces.remove(Integer.valueOf(screenType), surface)) {
            if (screenType == 110) {
                this.mainPicture.hasSurface = false;
            }
            VideoDecoder videoDecoder = (VideoDecoder) this.videoDecoders.get(Integer.valueOf(screenType));
            if (videoDecoder != null) {
                // Queues a null surface so the decoder thread lets go of the released surface in
                // order with its frames.
                videoDecoder.queue.offer(new VideoJob.SurfaceChanged(null));
            }
        }
    }

    /**
     * Remembers the negotiated picture size of a screen. A decoder built later for that screen is
     * configured with it; a running one keeps the size the stream itself carries.
     */
    public final void setVideoSize(int screenType, int width, int height) {
        this.videoSizes.put(Integer.valueOf(screenType), new Pair(Integer.valueOf(width), Integer.valueOf(height)));
    }

    /**
     * The codec the phone sends on a screen. A running decoder takes it at once; otherwise it waits
     * in pendingVideoCodec until the screen's decoder is built.
     */
    public final void setVideoCodec(int screenType, VideoCodec codec) {
        Intrinsics.checkNotNullParameter(codec, "codec");
        VideoDecoder videoDecoder = (VideoDecoder) this.videoDecoders.get(Integer.valueOf(screenType));
        // If the decoder is built between this check and the put, the pending codec is still
        // applied by the next videoFrame.
        if (videoDecoder != null) {
            videoDecoder.codec = codec;
        } else {
            this.pendingVideoCodec.put(Integer.valueOf(screenType), codec);
        }
    }

    /** What a screen's decoder recovery runs (asking the phone for a key frame); null removes it. */
    public final void setVideoRecoveryHandler(int screenType, Function0 handler) {
        if (handler == null) {
            this.videoRecoveryHandlers.remove(Integer.valueOf(screenType));
        } else {
            this.videoRecoveryHandlers.put(Integer.valueOf(screenType), handler);
        }
    }

    /** Where a screen's decoder diagnostic lines go; null drops them. */
    public final void setVideoDiagnosticHandler(int screenType, Function1 handler) {
        if (handler == null) {
            this.videoDiagnosticHandlers.remove(Integer.valueOf(screenType));
        } else {
            this.videoDiagnosticHandlers.put(Integer.valueOf(screenType), handler);
        }
    }

    /**
     * Codec data of a screen as an avcC record. Its parameter sets are queued in Annex B form ahead
     * of the frames that follow, so the decoder configures from them.
     */
    public final void videoCodecData(int screenType, byte[] avcC) {
        Intrinsics.checkNotNullParameter(avcC, "avcC");
        // Joins every parameter set from avcCsd into one buffer; for example, sets of 20 and 8
        // bytes give one 28-byte buffer queued as a single frame.
        byte[] joined = new byte[0];
        for (byte[] parameterSets : AudioSessionLine.avcCsd(avcC)) {
            joined = ArraysKt.plus(joined, parameterSets);
        }
        // An avcC that yields no parameter sets queues nothing, so no decoder is built for empty
        // input.
        if (joined.length > 0) {
            videoFrame(screenType, joined);
        }
    }

    /**
     * One access unit of a screen in Annex B form. The screen's decoder is built on first use; once
     * the sink is closed, frames are dropped.
     */
    public final void videoFrame(int screenType, byte[] annexB) {
        Intrinsics.checkNotNullParameter(annexB, "annexB");
        // close shuts this executor down, so the check keeps a decoder from being rebuilt after
        // close.
        if (this.recoveryExecutor.isShutdown()) {
            return;
        }
        Integer key = Integer.valueOf(screenType);
        // Kind 1 casts to VideoDecoder; the builder runs only when the screen has no decoder in
        // the map.
        AndroidMediaSink$$ExternalSyntheticLambda1 build =
                new AndroidMediaSink$$ExternalSyntheticLambda1(1, new AndroidMediaSink$$ExternalSyntheticLambda2(this, screenType, 0));
        VideoDecoder videoDecoder = (VideoDecoder) this.videoDecoders.computeIfAbsent(key, build);
        if (!videoDecoder.running) {
            // A decoder whose thread ended is replaced, unless another caller already did.
            this.videoDecoders.remove(key, videoDecoder);
            videoDecoder = (VideoDecoder) this.videoDecoders.computeIfAbsent(key, build);
        }
        // A codec set before the decoder existed is applied before the frame is queued.
        VideoCodec pending = (VideoCodec) this.pendingVideoCodec.remove(key);
        if (pending != null) {
            videoDecoder.codec = pending;
        }
        videoDecoder.queue.offer(new VideoJob.Frame(annexB));
    }

    /**
     * Reuses a stream's renderer while its format is unchanged and its thread is alive or not yet
     * started; otherwise closes the old one and builds a new one. Synchronized so two callers
     * cannot both build a renderer for one stream.
     */
    public final synchronized AudioRenderer audioRenderer(AudioStreamId audioStreamId, AudioFormat audioFormat, MicrophoneTuning.Settings settings) {
        AudioRenderer audioRenderer = (AudioRenderer) this.audioRenderers.get(audioStreamId);
        boolean restart;
        // A missing renderer or a changed format takes the restart false path, so the new renderer
        // is not started here.
        if (audioRenderer != null && audioRenderer.format.equals(audioFormat)) {
            if (!audioRenderer.started || audioRenderer.thread.isAlive()) {
                return audioRenderer;
            }
            // The renderer thread died; replace it unless restarts are being throttled.
            if (!this.rendererRestarts.allow(audioStreamId, System.nanoTime())) {
                return audioRenderer;
            }
            this.onAudioDiagnostic.invoke("Audio: renderer ended audioType=" + audioFormat.audioType + "; starting a new one");
            restart = true;
        } else {
            restart = false;
        }
        if (audioRenderer != null) {
            audioRenderer.close();
        }
        // Settings are read from the context only when the caller passed none.
        if (settings == null) {
            settings = MicrophoneTuning.read(this.appContext);
        }
        // Call-on-media routing applies only to the telephony stream, and only when the
        // constructor flag is set or the settings' callMode is media.
        AudioRenderer audioRenderer2 = new AudioRenderer(audioFormat, this.advancedAudioChannelMapping, this.audioFocusEnabled,
                this.mediaChannel, this.navigationChannel, this.audioFocusCoordinator, this.mediaBufferMillis, this.audioReport,
                audioFormat.audioType.equals("telephony")
                        && (this.callAudioOnMedia || Intrinsics.areEqual(settings.callMode, "media")),
                settings.softwareOpusDecoder);
        this.audioRenderers.put(audioStreamId, audioRenderer2);
        // Only on the restart path is the replacement started here, standing in for the thread
        // that died.
        if (restart && !audioRenderer2.started) {
            audioRenderer2.started = true;
            audioRenderer2.thread.start();
        }
        return audioRenderer2;
    }

    /**
     * Tears down one audio stream: closes its renderer, drops its restart entry, clears its media
     * and call-audio flags and releases its call-audio hold keyed as audio: plus the stream id.
     */
    public final void onAudioStopped(AudioStreamId audioStreamId) {
        AudioRenderer audioRenderer = (AudioRenderer) this.audioRenderers.remove(audioStreamId);
        if (audioRenderer != null) {
            audioRenderer.close();
        }
        L2capReassembler restarts = this.rendererRestarts;
        synchronized (restarts) {
            restarts.partial.remove(audioStreamId);
        }
        updateMediaAudio(audioStreamId, false);
        CarPlayCallAudio.update(audioStreamId, false);
        CallAudioMode callAudioMode = this.callAudioMode;
        if (callAudioMode != null) {
            callAudioMode.release("audio:" + audioStreamId);
        }
    }

    /**
     * Reports only when the set of media streams changes between empty and non-empty; for example,
     * adding a second stream while one plays reports nothing, and removing the last one reports
     * false.
     */
    public final void updateMediaAudio(AudioStreamId audioStreamId, boolean active) {
        boolean wasPlaying;
        boolean playing;
        synchronized (this.mediaAudioTypes) {
            wasPlaying = !this.mediaAudioTypes.isEmpty();
            if (active) {
                this.mediaAudioTypes.add(audioStreamId);
            } else {
                this.mediaAudioTypes.remove(audioStreamId);
            }
            playing = !this.mediaAudioTypes.isEmpty();
        }
        if (wasPlaying != playing) {
            // Invoked after the lock is released, so listener code cannot block other updates.
            this.onMediaAudioChanged.invoke(Boolean.valueOf(playing));
        }
    }

    public final void onMicrophoneStopped(AudioStreamId audioStreamId) {
        MicrophoneUplink microphoneUplink = (MicrophoneUplink) this.microphoneUplinks.remove(audioStreamId);
        if (microphoneUplink != null) {
            microphoneUplink.close();
        }
        CallAudioMode callAudioMode = this.callAudioMode;
        if (callAudioMode == null) {
            return;
        }
        // The mic: prefix keeps microphone holds apart from audio: holds for the same stream id.
        callAudioMode.release("mic:" + audioStreamId);
    }

    /**
     * Installs the listener and replays true for each active screen under the same lock as
     * onScreenStreamActive, so a concurrent change cannot slip between the swap and the replay.
     */
    public final void setScreenStreamActiveChangedListener(Function2 screenStreamActiveChanged) {
        synchronized (this.screenStateLock) {
            this.screenStreamActiveChanged = screenStreamActiveChanged;
            Iterator it = this.activeScreenTypes.iterator();
            while (it.hasNext()) {
                screenStreamActiveChanged.invoke(((Number) it.next()).intValue(), Boolean.TRUE);
            }
        }
    }

    /**
     * Records a screen's stream starting or stopping and notifies the listener; on stop the
     * screen's handlers, decoder and pending codec are discarded, while its surface and size stay
     * stored for the next stream.
     */
    public final void onScreenStreamActive(int i, boolean z) {
        if (!z) {
            this.videoRecoveryHandlers.remove(Integer.valueOf(i));
            this.videoDiagnosticHandlers.remove(Integer.valueOf(i));
            VideoDecoder videoDecoder = (VideoDecoder) this.videoDecoders.remove(Integer.valueOf(i));
            if (videoDecoder != null) {
                videoDecoder.close();
            }
            this.pendingVideoCodec.remove(Integer.valueOf(i));
        }
        synchronized (this.screenStateLock) {
            if (z) {
                this.activeScreenTypes.add(Integer.valueOf(i));
            } else {
                this.activeScreenTypes.remove(Integer.valueOf(i));
            }
            // Read under the lock so it pairs with the replay in
            // setScreenStreamActiveChangedListener and the clearing in close.
            Function2 screenStreamActiveChanged = this.screenStreamActiveChanged;
            if (screenStreamActiveChanged != null) {
                screenStreamActiveChanged.invoke(Integer.valueOf(i), Boolean.valueOf(z));
            }
        }
    }

    /**
     * Shuts down in order: volume receiver, screen listener, video decoders and recovery executor,
     * audio renderers and the media-audio flag, call audio, microphone uplinks, then call-audio
     * mode and audio-focus holds.
     */
    public final void close() {
        KeyVolumeFollower keyVolumeFollower = this.keyVolumeFollower;
        if (keyVolumeFollower != null && keyVolumeFollower.registered) {
            // Cleared before unregistering so a second close does not try again.
            keyVolumeFollower.registered = false;
            try {
                keyVolumeFollower.app.unregisterReceiver(keyVolumeFollower.receiver);
            } catch (Throwable ignored) {
            }
        }
        // Every active screen is reported inactive before the listener is dropped, so the listener
        // is not left holding active screens.
        synchronized (this.screenStateLock) {
            Iterator it = this.activeScreenTypes.iterator();
            while (it.hasNext()) {
                int screenType = ((Number) it.next()).intValue();
                Function2 screenStreamActiveChanged = this.screenStreamActiveChanged;
                if (screenStreamActiveChanged != null) {
                    screenStreamActiveChanged.invoke(Integer.valueOf(screenType), Boolean.FALSE);
                }
            }
            this.activeScreenTypes.clear();
            this.screenStreamActiveChanged = null;
        }
        Iterator it2 = this.videoDecoders.values().iterator();
        while (it2.hasNext()) {
            ((VideoDecoder) it2.next()).close();
        }
        this.videoDecoders.clear();
        this.videoRecoveryHandlers.clear();
        this.videoDiagnosticHandlers.clear();
        // Queued recoveries are discarded, a running one is interrupted, and videoFrame drops
        // later frames.
        this.recoveryExecutor.shutdownNow();
        Iterator it3 = this.audioRenderers.values().iterator();
        while (it3.hasNext()) {
            ((AudioRenderer) it3.next()).close();
        }
        this.audioRenderers.clear();
        boolean wasEmpty;
        synchronized (this.mediaAudioTypes) {
            // Reports false only if media audio was playing, matching updateMediaAudio's
            // transition-only reporting.
            wasEmpty = this.mediaAudioTypes.isEmpty();
            this.mediaAudioTypes.clear();
        }
        if (!wasEmpty) {
            this.onMediaAudioChanged.invoke(Boolean.FALSE);
        }
        CarPlayCallAudio.clear();
        Iterator it4 = this.microphoneUplinks.values().iterator();
        while (it4.hasNext()) {
            ((MicrophoneUplink) it4.next()).close();
        }
        this.microphoneUplinks.clear();
        CallAudioMode callAudioMode = this.callAudioMode;
        if (callAudioMode != null) {
            callAudioMode.releaseAll();
        }
        this.audioFocusCoordinator.releaseAll();
    }
}
