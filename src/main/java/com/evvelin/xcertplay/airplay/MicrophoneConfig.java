package com.evvelin.xcertplay.airplay;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Objects;

/**
 * What the phone asked for in a microphone stream's SETUP: the stream's audio type, the format to
 * send (codec, rate, channels, RTP payload type), where to send the RTP packets and the key that
 * seals their payload (null sends them in the clear). Compared by value, so an uplink whose config
 * changed is rebuilt.
 */
public final class MicrophoneConfig {
    public final String audioType;
    public final AudioFormat format;
    public final InetSocketAddress remote;
    public final byte[] key;

    public MicrophoneConfig(String audioType, AudioFormat format, InetSocketAddress remote, byte[] key) {
        Objects.requireNonNull(audioType, "audioType");
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(remote, "remote");
        this.audioType = audioType;
        this.format = format;
        this.remote = remote;
        this.key = key;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MicrophoneConfig)) {
            return false;
        }
        MicrophoneConfig config = (MicrophoneConfig) other;
        return audioType.equals(config.audioType) && format.equals(config.format)
                && remote.equals(config.remote) && Arrays.equals(key, config.key);
    }

    @Override
    public int hashCode() {
        return ((audioType.hashCode() * 31 + format.hashCode()) * 31 + remote.hashCode()) * 31 + Arrays.hashCode(key);
    }

    /** The key is left out, so log lines never carry it. */
    @Override
    public String toString() {
        return "MicrophoneConfig(audioType=" + audioType + ", format=" + format + ", remote=" + remote
                + ", sealed=" + (key != null) + ")";
    }
}
