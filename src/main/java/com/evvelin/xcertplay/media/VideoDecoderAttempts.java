package com.evvelin.xcertplay.media;

import java.util.Objects;

/** Decoder configurations the video decoder tries in turn. */
public final class VideoDecoderAttempts {

    public static final class Attempt {
        public final String codecName;
        public final Integer maxInputBytes;
        public final boolean priority;

        public Attempt(Integer maxInputBytes, String codecName, boolean priority) {
            this.codecName = codecName;
            this.maxInputBytes = maxInputBytes;
            this.priority = priority;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Attempt)) {
                return false;
            }
            Attempt other = (Attempt) o;
            // All three fields take part, with null-safe comparison for codecName and maxInputBytes.
            return Objects.equals(codecName, other.codecName)
                    && Objects.equals(maxInputBytes, other.maxInputBytes)
                    && priority == other.priority;
        }

        @Override
        public final int hashCode() {
            // This is the usual 31-multiplier combination. 1231 and 1237 are the values
            // Boolean.hashCode gives for true and false, so equal attempts hash alike.
            int result = (codecName == null ? 0 : codecName.hashCode()) * 31;
            result = (result + (maxInputBytes != null ? maxInputBytes.hashCode() : 0)) * 31;
            return result + (priority ? 1231 : 1237);
        }

        @Override
        public final String toString() {
            return "Attempt(codecName=" + codecName + ", maxInputBytes=" + maxInputBytes + ", priority=" + priority + ")";
        }
    }
}
