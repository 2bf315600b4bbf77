package com.evvelin.xcertplay.hud;

/**
 * One frame for the cluster's navigation view: icon code, index within the icon family, distance
 * to the maneuver (m), total remaining distance (m, -1 when absent), arrival time (s, -1 when
 * absent) and road name.
 */
public final class BydClusterFrame {
    public final int icon;
    public final int index;
    public final int distance;
    public final int totalRemaining;
    public final int arrival;
    public final String road;

    public BydClusterFrame(int icon, int index, int distance, int totalRemaining, int arrival, String road) {
        this.icon = icon;
        this.index = index;
        this.distance = distance;
        this.totalRemaining = totalRemaining;
        this.arrival = arrival;
        this.road = road;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BydClusterFrame)) return false;
        BydClusterFrame o = (BydClusterFrame) other;
        return icon == o.icon && index == o.index && distance == o.distance
                && totalRemaining == o.totalRemaining && arrival == o.arrival
                && java.util.Objects.equals(road, o.road);
    }

    @Override public int hashCode() {
        return java.util.Objects.hash(icon, index, distance, totalRemaining, arrival, road);
    }

    @Override public String toString() {
        return "BydClusterFrame(icon=" + icon + ", index=" + index + ", distance=" + distance
                + ", totalRemaining=" + totalRemaining + ", arrival=" + arrival + ", road=" + road + ")";
    }
}
