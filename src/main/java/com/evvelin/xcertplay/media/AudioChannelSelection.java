/*
 * Immutable value that pairs an AudioChannel, an AudioContentType and an integer stream type, with
 * equality, hashing and text built from all three fields.
 */
package com.evvelin.xcertplay.media;

import kotlin.jvm.internal.Intrinsics;

public final class AudioChannelSelection {
    public final AudioChannel channel;
    public final AudioContentType contentType;
    public final int streamType;

    /**
     * Both enum arguments must be non-null, and the Kotlin check throws before any field is set;
     * the stream type is stored without any range check.
     */
    public AudioChannelSelection(AudioChannel channel, AudioContentType contentType, int streamType) {
        Intrinsics.checkNotNullParameter(channel, "channel");
        Intrinsics.checkNotNullParameter(contentType, "contentType");
        this.channel = channel;
        this.contentType = contentType;
        this.streamType = streamType;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AudioChannelSelection)) {
            return false;
        }
        AudioChannelSelection audiochannelselection = (AudioChannelSelection) obj;
        if (this.channel != audiochannelselection.channel) {
            return false;
        }
        if (this.contentType != audiochannelselection.contentType) {
            return false;
        }
        return this.streamType == audiochannelselection.streamType;
    }

    public final int hashCode() {
        // Combines the fields as (channel*31 + contentType)*31 + streamType, which matches equals
        // because equals compares the same three fields.
        return Integer.hashCode(this.streamType) + ((this.contentType.hashCode() + (this.channel.hashCode() * 31)) * 31);
    }

    /**
     * Produces text such as AudioChannelSelection(channel=MEDIA, contentType=MUSIC, streamType=3).
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder("AudioChannelSelection(channel=");
        sb.append(this.channel);
        sb.append(", contentType=");
        sb.append(this.contentType);
        sb.append(", streamType=");
        sb.append(this.streamType);
        sb.append(')');
        return sb.toString();
    }
}
