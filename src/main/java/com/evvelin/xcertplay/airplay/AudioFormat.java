/*
 * An immutable value describing one audio stream's codec, sample rate, channel count, payload type
 * and audio type, with equality and hashing over all five fields.
 */
package com.evvelin.xcertplay.airplay;

import java.util.Objects;

public final class AudioFormat {
        public final AudioCodecKind codec;
        public final int sampleRate;
        public final int channels;
        public final int payloadType;
        public final String audioType;

        public AudioFormat(AudioCodecKind codec, int sampleRate, int channels, int payloadType, String audioType) {
            // Only the codec is checked for null; audioType may be null, so equals and hashCode
            // handle it through Objects.
            Objects.requireNonNull(codec, "codec");
            this.codec = codec;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.payloadType = payloadType;
            this.audioType = audioType;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof AudioFormat)) {
                return false;
            }
            AudioFormat audioFormat = (AudioFormat) other;
            // Two formats are equal only when every field matches; Objects.equals treats two null
            // audioTypes as equal.
            if (this.codec != audioFormat.codec || this.sampleRate != audioFormat.sampleRate || this.channels != audioFormat.channels || this.payloadType != audioFormat.payloadType || !Objects.equals(this.audioType, audioFormat.audioType)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            // Combines the fields with the usual multiply-by-31 chain, matching the fields equals
            // compares so equal formats hash alike; a null audioType adds 0.
            return (((((((this.codec.hashCode() * 31) + Integer.hashCode(this.sampleRate)) * 31) + Integer.hashCode(this.channels)) * 31) + Integer.hashCode(this.payloadType)) * 31) + Objects.hashCode(this.audioType);
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("AudioFormat(codec=");
            sb.append(this.codec);
            sb.append(", sampleRate=");
            sb.append(this.sampleRate);
            sb.append(", channels=");
            sb.append(this.channels);
            sb.append(", payloadType=");
            sb.append(this.payloadType);
            sb.append(", audioType=");
            sb.append(this.audioType);
            sb.append(")");
            return sb.toString();
        }
    }
