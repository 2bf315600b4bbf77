package com.evvelin.xcertplay.airplay;

/** One touch contact for the touch report: position normalized to [0, 1], pointer id and whether it is down. */
public final class AirPlayContact {
    public final double x;
    public final double y;
    public final int id;
    public final boolean down;

    public AirPlayContact(double x, double y, int id, boolean down) {
        this.x = x;
        this.y = y;
        this.id = id;
        this.down = down;
    }
}
