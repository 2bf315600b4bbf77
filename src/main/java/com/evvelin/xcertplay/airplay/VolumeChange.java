/*
 * Immutable record of one volume move on a stream, from one level to another, with equality,
 * hashing and a text form taken field by field.
 */
package com.evvelin.xcertplay.airplay;

public final class VolumeChange {
    public final int stream;
    public final int from;
    public final int to;

    public VolumeChange(int stream, int from, int to) {
        this.stream = stream;
        this.from = from;
        this.to = to;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VolumeChange)) return false;
        VolumeChange that = (VolumeChange) other;
        return this.stream == that.stream && this.from == that.from && this.to == that.to;
    }

    public final int hashCode() {
        // Combines the fields as ((stream*31)+from)*31+to; stream 3, from 5 and to 7 give 98*31+7
        // = 3045.
        return Integer.hashCode(this.to) + ((Integer.hashCode(this.from) + (Integer.hashCode(this.stream) * 31)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("VolumeChange(stream=");
        sb.append(this.stream);
        sb.append(", from=");
        sb.append(this.from);
        sb.append(", to=");
        sb.append(this.to);
        sb.append(")");
        return sb.toString();
    }
}
