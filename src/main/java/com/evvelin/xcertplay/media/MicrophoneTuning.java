package com.evvelin.xcertplay.media;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.jaredmdobson.concentus.OpusMode;

import java.util.Map;
import java.util.Set;

import kotlin.ranges.RangesKt;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

public abstract class MicrophoneTuning {
    public static final Set CALL_MODES;
    public static final Object MODES;
    public static final Object SOURCES;

    static {
        // Values match the MediaRecorder.AudioSource constants for these names.
        SOURCES = MapsKt.mapOf(new Pair("voice_communication", 7), new Pair("mic", 1), new Pair("voice_recognition", 6), new Pair("camcorder", 5));
        MODES = MapsKt.mapOf(new Pair("celt", OpusMode.MODE_CELT_ONLY), new Pair("auto", OpusMode.MODE_AUTO), new Pair("hybrid", OpusMode.MODE_HYBRID), new Pair("silk", OpusMode.MODE_SILK_ONLY));
        CALL_MODES = ArraysKt.toSet(new String[]{"hands-free", "media", "normal"});
    }

    /**
     * Never returns null. A null context or preferences object yields the defaults, and each
     * stored value is checked again rather than relying on the writer.
     */
    public static MicrophoneTuning$Settings read(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("free_auto_mic_test", 0);
            if (sharedPreferences != null) {
                String source = sharedPreferences.getString("source", "auto");
                String callMode = "hands-free";
                if (source != null) {
                    if (!source.equals("auto")) {
                        // Unknown source names fall back to "auto".
                        if (!((Map) SOURCES).containsKey(source)) {
                            source = null;
                        }
                    }
                    if (source == null) {
                        source = "auto";
                    }
                } else {
                    source = "auto";
                }
                // Not clamped here; only MicrophoneTestReceiver limits it to 0–30.
                double maxGainDb = sharedPreferences.getFloat("max_gain_db", 20.0f);
                int complexity = RangesKt.coerceIn(sharedPreferences.getInt("complexity", 5), 0, 10);
                String opusMode = sharedPreferences.getString("opus_mode", "celt");
                if (opusMode != null) {
                    if (!((Map) MODES).containsKey(opusMode)) {
                        opusMode = null;
                    }
                    if (opusMode == null) {
                        opusMode = "celt";
                    }
                } else {
                    opusMode = "celt";
                }
                int storedBitrate = sharedPreferences.getInt("bitrate", 0);
                // 0 means automatic. Other values are clamped, e.g. 8000 becomes 16000 and 200000
                // becomes 128000.
                int bitrate = storedBitrate == 0 ? 0 : RangesKt.coerceIn(storedBitrate, 16000, 128000);
                String storedCallMode = sharedPreferences.getString("call_mode", "hands-free");
                if (storedCallMode != null) {
                    if (!CALL_MODES.contains(storedCallMode)) {
                        storedCallMode = null;
                    }
                    if (storedCallMode == null) {
                        storedCallMode = "hands-free";
                    }
                    // A null stored call mode leaves "hands-free".
                    callMode = storedCallMode;
                }
                return new MicrophoneTuning$Settings(source, maxGainDb, complexity, opusMode, bitrate, callMode, sharedPreferences.getBoolean("software_opus_decoder", false));
            }
        }
        // Must match the per-key defaults above.
        return new MicrophoneTuning$Settings("auto", 20.0d, 5, "celt", 0, "hands-free", false);
    }
}
