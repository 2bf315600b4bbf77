/*
 * Restricts a configured value to a fixed set of presets and defines Plan, an immutable pair of
 * byte counts for a track buffer and a start threshold.
 */
package com.evvelin.xcertplay.media;

import java.util.List;

import kotlin.collections.ArraysKt;

public abstract class MediaAudioBuffer {
    /**
     * Seven allowed values in ascending order; contains boxes the int argument, so the comparison
     * uses Integer equality, not reference equality.
     */
    public static final List presets = ArraysKt.asList(new Integer[]{0, 50, 100, 150, 300, 500, 1000});

    // Values that are not one of the presets fall back to 300
    public static int sanitize(int value) {
        // For example, sanitize(150) returns 150, sanitize(200) returns 300, and sanitize(0)
        // returns 0 because 0 is itself a preset.
        return presets.contains(value) ? value : 300;
    }

    public static final class Plan {
        public final int startBytes;
        public final int trackBufferBytes;

        /**
         * The constructor takes the track buffer size first and the start size second.
         */
        public Plan(int trackBufferBytes, int startBytes) {
            this.trackBufferBytes = trackBufferBytes;
            this.startBytes = startBytes;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Plan)) {
                return false;
            }
            Plan other = (Plan) obj;
            if (this.trackBufferBytes != other.trackBufferBytes || this.startBytes != other.startBytes) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // Equal to 31 * trackBufferBytes + startBytes, which stays consistent with equals
            // because both depend on the same two fields.
            return Integer.hashCode(this.startBytes) + (Integer.hashCode(this.trackBufferBytes) * 31);
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder("Plan(trackBufferBytes=");
            sb.append(this.trackBufferBytes);
            sb.append(", startBytes=");
            sb.append(this.startBytes);
            sb.append(")");
            return sb.toString();
        }
    }
}
