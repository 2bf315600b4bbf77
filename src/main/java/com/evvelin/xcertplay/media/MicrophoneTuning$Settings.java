package com.evvelin.xcertplay.media;

import java.util.Objects;

/**
 * source, opusMode and callMode must be non-null, because hashCode calls hashCode on each; read()
 * always supplies all three.
 */
public final class MicrophoneTuning$Settings {
    public final int bitrate;
    public final String callMode;
    public final int complexity;
    public final double maxGainDb;
    public final String opusMode;
    public final boolean softwareOpusDecoder;
    public final String source;

    public MicrophoneTuning$Settings(String source, double maxGainDb, int complexity, String opusMode, int bitrate, String callMode, boolean softwareOpusDecoder) {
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
        if (!(obj instanceof MicrophoneTuning$Settings)) {
            return false;
        }
        MicrophoneTuning$Settings other = (MicrophoneTuning$Settings) obj;
        // Double.compare treats NaN as equal to itself and 0.0 and -0.0 as different, which
        // matches the doubleToLongBits hash.
        if (!Objects.equals(this.source, other.source) || Double.compare(this.maxGainDb, other.maxGainDb) != 0 || this.complexity != other.complexity || !Objects.equals(this.opusMode, other.opusMode) || this.bitrate != other.bitrate || !Objects.equals(this.callMode, other.callMode) || this.softwareOpusDecoder != other.softwareOpusDecoder) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        long gainBits = Double.doubleToLongBits(this.maxGainDb);
        int result = this.source.hashCode();
        // Folds the 64-bit pattern to 32 bits the same way Double.hashCode does.
        result = result * 31 + (int) (gainBits ^ (gainBits >>> 32));
        result = result * 31 + this.complexity;
        result = result * 31 + this.opusMode.hashCode();
        result = result * 31 + this.bitrate;
        result = result * 31 + this.callMode.hashCode();
        return result * 31 + (this.softwareOpusDecoder ? 1231 : 1237);
    }

    public final String summary() {
        // A bitrate of 0 is shown as "auto".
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
