/*
 * Holds one of two sets of state in six untyped fields: either a status row's tone, title,
 * subtitle, paths, segments and buttons, or an audio stream's metadata, engine, id, format,
 * microphone config and packet capture. The audio constructor fills the fields that onPacket and
 * onStarted later cast back to their real types. onPacket appends each received packet to a
 * bounded capture stream. onStarted runs on the first sample: it stamps timing, starts the
 * renderer, reports media or call state and attention, and opens a microphone uplink. The
 * status-row constructor requires only a tone.
 */
package com.evvelin.xcertplay.media;

import android.util.Log;

import com.evvelin.xcertplay.airplay.AudioFormat;
import com.evvelin.xcertplay.airplay.AudioPacketCapture;
import com.evvelin.xcertplay.airplay.AudioStreamId;
import com.evvelin.xcertplay.airplay.CarPlayAttention;
import com.evvelin.xcertplay.airplay.CarPlayCallAudio;
import com.evvelin.xcertplay.airplay.CarPlayMediaEngine;
import com.evvelin.xcertplay.airplay.MicrophoneConfig;
import com.evvelin.xcertplay.ConnectionUi;
import com.evvelin.xcertplay.usbbt.L2capReassembler;

import java.util.concurrent.ConcurrentHashMap;

import java.io.DataOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

/**
 * An audio stream's packet and start callbacks (its state carried in the fields of a status row,
 * with which this class was first merged under the name ConnectionUi$Row): the model behind one
 * status row, a tone, title, subtitle, optional [paths], optional [segments] and optional buttons.
 */
public final class AudioStreamCallbacks {
    /**
     * Holds a ConnectionUi.Tone for a row, or the stream's CarPlayMediaEngine.AudioMeta, whose
     * firstSample and originNs onStarted sets.
     */
    public final Object tone;
    public final Object title;
    public final Object sub;
    public final Object paths;
    /**
     * For audio callbacks, segments holds the AudioPacketCapture and buttons holds the
     * MicrophoneConfig.
     */
    public final Object segments;
    public final Object buttons;

    /**
     * Stores each argument in the field its callback casts back from, with capture going to
     * segments and config to buttons. A null capture makes onPacket do nothing, and a null config
     * skips the microphone uplink.
     */
    public AudioStreamCallbacks(CarPlayMediaEngine.AudioMeta meta, CarPlayMediaEngine engine, AudioStreamId streamId, AudioFormat format, MicrophoneConfig config, AudioPacketCapture capture) {
        this.tone = meta;
        this.title = engine;
        this.sub = streamId;
        this.paths = format;
        this.buttons = config;
        this.segments = capture;
    }

    /**
     * Appends one record: packet length, extra data length or -1, code or -1, System.nanoTime,
     * message byte count, then the packet, the extra data and the UTF-8 error message. Writing
     * stops at 512 packets or 16777216 counted bytes, and the capture is closed at either limit or
     * on a write error.
     */
    public void onPacket(byte[] packet, byte[] extraData, Integer code, Exception error) {
        AudioPacketCapture audioPacketCapture = (AudioPacketCapture) this.segments;
        if (audioPacketCapture == null) {
            return;
        }
        DataOutputStream dataOutputStream = audioPacketCapture.output;
        // Quick check before locking; it is repeated inside the lock because another thread may
        // close the capture in between.
        if (dataOutputStream == null || audioPacketCapture.closed.get()) {
            return;
        }
        synchronized (audioPacketCapture) {
            if (audioPacketCapture.closed.get()) {
                return;
            }
            int count = audioPacketCapture.packets;
            // At the cap the packet is dropped; the capture was already closed when the count
            // reached 512 below.
            if (count >= 512) {
                return;
            }
            String message;
            byte[] bytes = (error == null || (message = error.getMessage()) == null) ? new byte[0] : message.getBytes(Charsets.UTF_8);
            Objects.requireNonNull(bytes, "bytes");
            // 24 is the fixed header of four ints and one long, so a 100-byte packet with no extra
            // data and no error counts 124 bytes.
            long length = packet.length + 24L + (extraData != null ? extraData.length : 0) + bytes.length;
            // Closes instead of writing, so bytesWritten never passes 16777216 and no record is
            // cut short.
            if (audioPacketCapture.bytesWritten + length > 16777216) {
                audioPacketCapture.close();
                return;
            }
            try {
                dataOutputStream.writeInt(packet.length);
                dataOutputStream.writeInt(extraData != null ? extraData.length : -1);
                dataOutputStream.writeInt(code != null ? code.intValue() : -1);
                dataOutputStream.writeLong(System.nanoTime());
                dataOutputStream.writeInt(bytes.length);
                dataOutputStream.write(packet);
                if (extraData != null) {
                    dataOutputStream.write(extraData);
                }
                dataOutputStream.write(bytes);
                int newCount = count + 1;
                audioPacketCapture.packets = newCount;
                audioPacketCapture.bytesWritten += length;
                // Flushes after every 16th record, for example after packets 16, 32 and 48.
                if (newCount % 16 == 0) {
                    dataOutputStream.flush();
                }
                if (audioPacketCapture.packets >= 512) {
                    audioPacketCapture.close();
                }
            } catch (Exception e) {
                Log.w("xcertplay-usb", "audio capture write failed type=" + audioPacketCapture.streamType, e);
                audioPacketCapture.close();
            }
        }
    }

    /**
     * Called on the stream's first sample: records its timing, starts its renderer, raises
     * attention for the stream's type and opens the microphone uplink if one is configured.
     */
    public void onStarted(int firstSample) {
        ((CarPlayMediaEngine.AudioMeta) this.tone).firstSample = firstSample;
        ((CarPlayMediaEngine.AudioMeta) this.tone).originNs = System.nanoTime();
        AndroidMediaSink androidMediaSink = ((CarPlayMediaEngine) this.title).sink;
        AudioStreamId audioStreamId = (AudioStreamId) this.sub;
        AudioFormat audioFormat = (AudioFormat) this.paths;

        // Call tuning applies to telephony streams only.
        MicrophoneTuning.Settings settings = audioFormat.audioType.equals("telephony") ? MicrophoneTuning.read(androidMediaSink.appContext) : null;
        if (settings != null) {
            androidMediaSink.onAudioDiagnostic.invoke("Audio: call variant " + settings.summary());
            // In hands-free mode, claim the call audio mode for this stream.
            if (Objects.equals(settings.callMode, "hands-free") && !androidMediaSink.callAudioOnMedia) {
                CallAudioMode callAudioMode = androidMediaSink.callAudioMode;
                if (callAudioMode != null) {
                    callAudioMode.acquire("audio:" + audioStreamId);
                }
            }
        }
        // Clears this stream's entry in the sink's rendererRestarts map, under that object's lock,
        // before fetching the renderer.
        L2capReassembler l2capReassembler = androidMediaSink.rendererRestarts;
        synchronized (l2capReassembler) {
            l2capReassembler.partial.remove(audioStreamId);
        }
        // The started flag lets the thread start only once per renderer, since Thread.start throws
        // if called twice.
        AudioRenderer audioRenderer = androidMediaSink.audioRenderer(audioStreamId, audioFormat, settings);
        if (!audioRenderer.started) {
            audioRenderer.started = true;
            audioRenderer.thread.start();
        }
        // Media and telephony streams report their active state; other types only get a running
        // renderer.
        if (audioFormat.audioType.equals("media")) {
            androidMediaSink.updateMediaAudio(audioStreamId, true);
        }
        if (audioFormat.audioType.equals("telephony")) {
            CarPlayCallAudio.update(audioStreamId, true);
        }
        // Only alert, telephony and default streams raise attention.
        Locale locale = Locale.ROOT;
        // Lower-cased with Locale.ROOT so matching does not depend on the device locale; unlike
        // the exact checks above, "Alert" or "TELEPHONY" also match here.
        String lowerCase = audioFormat.audioType.toLowerCase(locale);
        Objects.requireNonNull(lowerCase, "lowerCase");
        CarPlayAttention.Reason reason = null;
        // Each case confirms the match with equals, so any other type leaves reason null and no
        // listener is called.
        switch (lowerCase.hashCode()) {
            case 92899676:
                if (lowerCase.equals("alert")) {
                    reason = CarPlayAttention.Reason.ALERT;
                    break;
                }
                break;
            case 783201304:
                if (lowerCase.equals("telephony")) {
                    reason = CarPlayAttention.Reason.CALL;
                    break;
                }
                break;
            case 1544803905:
                if (lowerCase.equals("default")) {
                    reason = CarPlayAttention.Reason.NAVIGATION;
                    break;
                }
                break;
        }
        if (reason != null) {
            Function1<? super CarPlayAttention.Reason, Unit> listener = CarPlayAttention.listener;
            if (listener != null) {
                listener.invoke(reason);
            }
        }
        // Microphone setup reads the tuning settings again for any stream type. It claims call
        // audio mode under a separate "mic:" tag only when the microphone's own type is telephony
        // in hands-free mode.
        MicrophoneConfig microphoneConfig = (MicrophoneConfig) this.buttons;
        if (microphoneConfig != null) {
            CarPlayMediaEngine carPlayMediaEngine = (CarPlayMediaEngine) this.title;
            AudioStreamId micStreamId = (AudioStreamId) this.sub;
            AndroidMediaSink micSink = carPlayMediaEngine.sink;
            ConcurrentHashMap microphoneUplinks = micSink.microphoneUplinks;
            MicrophoneTuning.Settings micSettings = MicrophoneTuning.read(micSink.appContext);
            if (microphoneConfig.audioType.equals("telephony") && Objects.equals(micSettings.callMode, "hands-free") && !micSink.callAudioOnMedia) {
                CallAudioMode micCallAudioMode = micSink.callAudioMode;
                if (micCallAudioMode != null) {
                    micCallAudioMode.acquire("mic:" + micStreamId);
                }
            }
            // Drop an existing uplink whose config no longer matches.
            MicrophoneUplink staleUplink = null;
            MicrophoneUplink microphoneUplink = (MicrophoneUplink) microphoneUplinks.get(micStreamId);
            if (microphoneUplink != null) {
                if (!Objects.equals(microphoneUplink.config, microphoneConfig)) {
                    staleUplink = microphoneUplink;
                }
                // The two-argument remove succeeds only if the map still holds this same uplink,
                // so an uplink another thread stored in the meantime is not closed here.
                if (staleUplink != null && microphoneUplinks.remove(micStreamId, staleUplink)) {
                    staleUplink.close();
                }
            }
            Function1<Object, MicrophoneUplink> uplinkFactory = streamId -> new MicrophoneUplink(microphoneConfig, micSettings, micSink);
            // Creates an uplink only if none is mapped; an existing uplink whose config matches is
            // reused and started again below.
            Object created = microphoneUplinks.computeIfAbsent(micStreamId, new AndroidMediaSink$$ExternalSyntheticLambda1(0, uplinkFactory));
            Objects.requireNonNull(created, "created");
            MicrophoneUplink uplink = (MicrophoneUplink) created;
            // A failed start removes only this instance, leaving the slot empty so the next
            // onStarted creates a fresh uplink.
            if (!uplink.start()) {
                microphoneUplinks.remove(micStreamId, uplink);
            }
        }
    }

    /**
     * Status-row constructor: tone must not be null, while title, sub, paths, segments and buttons
     * may be null.
     */
    public AudioStreamCallbacks(ConnectionUi.Tone tone, String title, String sub, List paths, ConnectionUi.Segments segments, List buttons) {
        Objects.requireNonNull(tone, "tone");
        this.tone = tone;
        this.title = title;
        this.sub = sub;
        this.paths = paths;
        this.segments = segments;
        this.buttons = buttons;
    }
}
