/*
 * Defines the accepted names for microphone sources, Opus modes and call modes, and reads the
 * stored test settings into an immutable Settings value. read re-validates every stored string
 * against these tables and clamps the numbers. Values written by MicrophoneTestReceiver, or stale
 * values from earlier runs, therefore always come back as a usable combination. A missing context
 * or preference file yields the same defaults as the individual fallbacks.
 */
package com.evvelin.xcertplay.media;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.jaredmdobson.concentus.OpusMode;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.ranges.RangesKt;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

public abstract class MicrophoneTuning {
    public static final Set CALL_MODES;
    /**
     * MODES and SOURCES are typed as Object, so users cast them to Map before lookup, as read and
     * MicrophoneTestReceiver do.
     */
    public static final Object MODES;
    public static final Object SOURCES;

    static {
        // Keys are the allowed source names, mapped to integer ids; "auto" is not a key and is
        // accepted separately wherever a source is checked.
        SOURCES = MapsKt.mapOf(new Pair("voice_communication", 7), new Pair("mic", 1), new Pair("voice_recognition", 6), new Pair("camcorder", 5));
        // Maps each mode name to the Concentus OpusMode constant it selects.
        MODES = MapsKt.mapOf(new Pair("celt", OpusMode.MODE_CELT_ONLY), new Pair("auto", OpusMode.MODE_AUTO), new Pair("hybrid", OpusMode.MODE_HYBRID), new Pair("silk", OpusMode.MODE_SILK_ONLY));
        CALL_MODES = ArraysKt.toSet(new String[]{"hands-free", "media", "normal"});
    }

    /**
     * Returns the defaults when context is null or no preference object is returned; otherwise
     * each field falls back to the same default on its own.
     */
    public static Settings read(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("free_auto_mic_test", 0);
            if (sharedPreferences != null) {
                String source = sharedPreferences.getString("source", "auto");
                // callMode starts at the default, so a null stored call mode leaves it at
                // "hands-free".
                String callMode = "hands-free";
                if (source != null) {
                    // A stored source that is neither "auto" nor a SOURCES key, for example a name
                    // no longer listed, becomes "auto".
                    if (!source.equals("auto")) {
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
                // maxGainDb is taken as stored, with no clamp here; the receiver clamps it to
                // 0..30 when writing.
                double maxGainDb = sharedPreferences.getFloat("max_gain_db", 20.0f);
                // Complexity is clamped again on read, so an out-of-range stored value such as 14
                // comes back as 10.
                int complexity = RangesKt.coerceIn(sharedPreferences.getInt("complexity", 5), 0, 10);
                String opusMode = sharedPreferences.getString("opus_mode", "celt");
                if (opusMode != null) {
                    // An unknown stored mode falls back to "celt", the same as when none is
                    // stored.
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
                // 0 means automatic and is kept as is; any other value is clamped, so 8000 becomes
                // 16000 and 200000 becomes 128000.
                int bitrate = storedBitrate == 0 ? 0 : RangesKt.coerceIn(storedBitrate, 16000, 128000);
                String storedCallMode = sharedPreferences.getString("call_mode", "hands-free");
                if (storedCallMode != null) {
                    if (!CALL_MODES.contains(storedCallMode)) {
                        storedCallMode = null;
                    }
                    if (storedCallMode == null) {
                        storedCallMode = "hands-free";
                    }
                    callMode = storedCallMode;
                }
                return new Settings(source, maxGainDb, complexity, opusMode, bitrate, callMode, sharedPreferences.getBoolean("software_opus_decoder", false));
            }
        }
        // These defaults match the per-field fallbacks above, so a missing context and an empty
        // preference file give equal Settings.
        return new Settings("auto", 20.0d, 5, "celt", 0, "hands-free", false);
    }

    /**
     * Immutable snapshot of the tuning values; read never leaves the three strings null.
     */
    public static final class Settings {
        public final int bitrate;
        public final String callMode;
        public final int complexity;
        public final double maxGainDb;
        public final String opusMode;
        public final boolean softwareOpusDecoder;
        public final String source;

        public Settings(String source, double maxGainDb, int complexity, String opusMode, int bitrate, String callMode, boolean softwareOpusDecoder) {
            this.source = source;
            this.maxGainDb = maxGainDb;
            this.complexity = complexity;
            this.opusMode = opusMode;
            this.bitrate = bitrate;
            this.callMode = callMode;
            this.softwareOpusDecoder = softwareOpusDecoder;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Settings)) {
                return false;
            }
            Settings other = (Settings) obj;
            if (!Objects.equals(this.source, other.source) || Double.compare(this.maxGainDb, other.maxGainDb) != 0 || this.complexity != other.complexity || !Objects.equals(this.opusMode, other.opusMode) || this.bitrate != other.bitrate || !Objects.equals(this.callMode, other.callMode) || this.softwareOpusDecoder != other.softwareOpusDecoder) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // The double is hashed the same way as Double.hashCode, which fits equals using
            // Double.compare: NaN equals NaN, and 0.0 and -0.0 differ in both.
            long gainBits = Double.doubleToLongBits(this.maxGainDb);
            int result = this.source.hashCode();
            result = result * 31 + (int) (gainBits ^ (gainBits >>> 32));
            result = result * 31 + this.complexity;
            result = result * 31 + this.opusMode.hashCode();
            result = result * 31 + this.bitrate;
            result = result * 31 + this.callMode.hashCode();
            return result * 31 + (this.softwareOpusDecoder ? 1231 : 1237);
        }

        public final String summary() {
            // Unlike toString, the summary shows a bitrate of 0 as "auto".
            return "source=" + this.source + " maxGainDb=" + this.maxGainDb + " complexity=" + this.complexity + " opusMode=" + this.opusMode + " bitrate=" + (this.bitrate == 0 ? "auto" : Integer.valueOf(this.bitrate)) + " callMode=" + this.callMode + " softwareOpusDecoder=" + this.softwareOpusDecoder;
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder("Settings(source=");
            sb.append(this.source);
            sb.append(", maxGainDb=");
            sb.append(this.maxGainDb);
            sb.append(", complexity=");
            sb.append(this.complexity);
            sb.append(", opusMode=");
            sb.append(this.opusMode);
            sb.append(", bitrate=");
            sb.append(this.bitrate);
            sb.append(", callMode=");
            sb.append(this.callMode);
            sb.append(", softwareOpusDecoder=");
            sb.append(this.softwareOpusDecoder);
            sb.append(")");
            return sb.toString();
        }
    }
}
