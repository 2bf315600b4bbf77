package com.evvelin.xcertplay;

/** Schwellen in Geräte-Pixeln. */
public final class CarPlayGestures$Metrics {
    public final float pinchPx;
    public final float slopPx;
    public final float swipePx;
    public final float threeFingerSwipePx;
    public final float topZonePx;
    public final float edgePx;

    /**
     * Parameter order differs from field order: topZonePx comes first and slopPx last. No value is
     * checked. decide tests edgePx before topZonePx.
     */
    public CarPlayGestures$Metrics(float topZonePx, float edgePx, float swipePx, float threeFingerSwipePx, float pinchPx, float slopPx) {
        this.topZonePx = topZonePx;
        this.edgePx = edgePx;
        this.swipePx = swipePx;
        this.threeFingerSwipePx = threeFingerSwipePx;
        this.pinchPx = pinchPx;
        this.slopPx = slopPx;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CarPlayGestures$Metrics)) {
            return false;
        }
        CarPlayGestures$Metrics metrics = (CarPlayGestures$Metrics) obj;
        return Float.compare(this.topZonePx, metrics.topZonePx) == 0 && Float.compare(this.edgePx, metrics.edgePx) == 0 && Float.compare(this.swipePx, metrics.swipePx) == 0 && Float.compare(this.threeFingerSwipePx, metrics.threeFingerSwipePx) == 0 && Float.compare(this.pinchPx, metrics.pinchPx) == 0 && Float.compare(this.slopPx, metrics.slopPx) == 0;
    }

    /**
     * The hold times are constants, so they add the same amount to every hash, and equals need not
     * compare them.
     */
    public final int hashCode() {
        // feste Haltezeiten: 100 ms und 1500 ms
        return (int) 1500L + (((int) 100L + ((Float.hashCode(this.slopPx) + ((Float.hashCode(this.pinchPx) + ((Float.hashCode(this.threeFingerSwipePx) + ((Float.hashCode(this.swipePx) + ((Float.hashCode(this.edgePx) + (Float.hashCode(this.topZonePx) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    /**
     * The hold times printed here must match the 100 and 1500 ms used in decide; changing one
     * place alone makes them disagree.
     */
    public final String toString() {
        return "Metrics(topZonePx=" + this.topZonePx + ", edgePx=" + this.edgePx + ", swipePx=" + this.swipePx + ", threeFingerSwipePx=" + this.threeFingerSwipePx + ", pinchPx=" + this.pinchPx + ", slopPx=" + this.slopPx + ", holdBackMillis=100, edgeHoldMillis=1500)";
    }
}
