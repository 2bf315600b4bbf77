package com.evvelin.xcertplay.airplay;

/** Insets of a display area in pixels. */
public final class AirPlayInsets {
    public final int top;
    public final int bottom;
    public final int left;
    public final int right;

    public AirPlayInsets(int top, int bottom, int left, int right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }
}
