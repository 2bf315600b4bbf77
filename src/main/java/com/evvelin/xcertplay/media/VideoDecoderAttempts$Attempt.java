package com.evvelin.xcertplay.media;

import java.util.Objects;

public final class VideoDecoderAttempts$Attempt {
    public final String codecName;
    public final Integer maxInputBytes;
    public final boolean priority;

    public VideoDecoderAttempts$Attempt(Integer maxInputBytes, String codecName, boolean priority) {
        this.codecName = codecName;
        this.maxInputBytes = maxInputBytes;
        this.priority = priority;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VideoDecoderAttempts$Attempt)) {
            return false;
        }
        VideoDecoderAttempts$Attempt other = (VideoDecoderAttempts$Attempt) o;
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
