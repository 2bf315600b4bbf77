/*
 * An immutable key naming one audio stream by a numeric type and an audio type string, with value
 * equality so it can be stored in sets.
 */
package com.evvelin.xcertplay.airplay;

import java.util.Objects;

public final class AudioStreamId {
        public final String audioType;
        public final int type;

        public AudioStreamId(int type, String audioType) {
            // A non-null audioType lets hashCode call audioType.hashCode() directly.
            Objects.requireNonNull(audioType, "audioType");
            this.type = type;
            this.audioType = audioType;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof AudioStreamId)) {
                return false;
            }
            AudioStreamId audioStreamId = (AudioStreamId) other;
            // Value equality means update can remove an id using a fresh instance built from the
            // same type and audioType.
            return this.type == audioStreamId.type && Objects.equals(this.audioType, audioStreamId.audioType);
        }

        public int hashCode() {
            return (Integer.hashCode(this.type) * 31) + this.audioType.hashCode();
        }

        public String toString() {
            return "AudioStreamId(type=" + this.type + ", audioType=" + this.audioType + ")";
        }
    }
