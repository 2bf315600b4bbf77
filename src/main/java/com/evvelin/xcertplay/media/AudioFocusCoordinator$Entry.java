/*
 * Value holder for a channel, its focus attributes and a stream type, with equality and hashing
 * over all three so that equal triples compare and hash alike.
 */
package com.evvelin.xcertplay.media;

import android.media.AudioAttributes;

import java.util.Objects;

/**
 * A tracked track's channel, the {@code AudioAttributes} its focus requests use from O, and the stream
 * type used on the legacy path.
 */
public final class AudioFocusCoordinator$Entry {
    public final AudioAttributes attributes;
    public final AudioChannel channel;
    public final int streamType;

    public AudioFocusCoordinator$Entry(AudioChannel audioChannel, AudioAttributes attributes, int streamType) {
        this.channel = audioChannel;
        this.attributes = attributes;
        this.streamType = streamType;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioFocusCoordinator$Entry)) {
            return false;
        }
        AudioFocusCoordinator$Entry entry = (AudioFocusCoordinator$Entry) other;
        // Channel is compared by identity and attributes through Objects.equals, so two null
        // attributes match.
        return this.channel == entry.channel && Objects.equals(this.attributes, entry.attributes) && this.streamType == entry.streamType;
    }

    @Override
    public final int hashCode() {
        // Mirrors equals using the usual 31 multiplier; a null attributes hashes as 0, but channel
        // must not be null.
        return (((this.channel.hashCode() * 31) + (this.attributes == null ? 0 : this.attributes.hashCode())) * 31) + this.streamType;
    }

    @Override
    public final String toString() {
        return "Entry(channel=" + this.channel + ", attributes=" + this.attributes + ", streamType=" + this.streamType + ')';
    }
}
