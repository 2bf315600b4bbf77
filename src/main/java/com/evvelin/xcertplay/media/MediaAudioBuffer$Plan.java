package com.evvelin.xcertplay.media;

public final class MediaAudioBuffer$Plan {
    public final int startBytes;
    public final int trackBufferBytes;

    /**
     * trackBufferBytes comes first and startBytes second; both are int, so swapped arguments still
     * compile.
     */
    public MediaAudioBuffer$Plan(int trackBufferBytes, int startBytes) {
        this.trackBufferBytes = trackBufferBytes;
        this.startBytes = startBytes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaAudioBuffer$Plan)) {
            return false;
        }
        MediaAudioBuffer$Plan other = (MediaAudioBuffer$Plan) obj;
        if (this.trackBufferBytes != other.trackBufferBytes || this.startBytes != other.startBytes) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Equal to 31 * trackBufferBytes + startBytes, the same field order that equals checks.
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
