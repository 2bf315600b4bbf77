/*
 * Immutable value holding one window's received and shown frame rates, a recovery count and a
 * covered flag. Equality compares every field. The doubles are compared with Double.compare, so
 * NaN equals NaN, but 0.0 and -0.0 are unequal. hashCode combines the same four fields, so equal
 * windows always hash alike.
 */
package com.evvelin.xcertplay.media;

public final class VideoWindow {
    public final double rxFps;
    public final double shownFps;
    public final int recoveries;
    public final boolean covered;

    public VideoWindow(double rxFps, double shownFps, int recoveries, boolean covered) {
        this.rxFps = rxFps;
        this.shownFps = shownFps;
        this.recoveries = recoveries;
        this.covered = covered;
    }

    @Override
    public boolean equals(Object o) {
        VideoWindow videoWindow;
        if (this == o) return true;
        if (!(o instanceof VideoWindow)) return false;
        if (Double.compare(this.rxFps, (videoWindow = (VideoWindow) o).rxFps) != 0) return false;
        if (Double.compare(this.shownFps, videoWindow.shownFps) != 0) return false;
        if (this.recoveries != videoWindow.recoveries) return false;
        if (this.covered == videoWindow.covered) return true;
        return false;
    }

    @Override
    public int hashCode() {
        int result = 0;
        long l = Double.doubleToLongBits(this.rxFps);
        // Folds the 64 bits of the double into 32, the same way Double.hashCode does, so equal bit
        // patterns give equal hashes.
        result = result * 31 + (int)(l ^ l >>> 32);
        long l2 = Double.doubleToLongBits(this.shownFps);
        result = result * 31 + (int)(l2 ^ l2 >>> 32);
        result = result * 31 + this.recoveries;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = result * 31 + (this.covered ? 1231 : 1237);
        return result;
    }

    @Override
    public String toString() {
        return "VideoWindow(rxFps=" + this.rxFps + ", shownFps=" + this.shownFps + ", recoveries=" + this.recoveries + ", covered=" + this.covered + ')';
    }
}
