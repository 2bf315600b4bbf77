/*
 * Immutable battery snapshot of charge percent, remaining energy, range and charging state,
 * compared by value.
 */
package com.evvelin.xcertplay.hud;

public final class BydBatteryReading {
    public final boolean charging;
    public final double percent;
    public final int rangeKm;
    public final double remainingKwh;

    /**
     * The parameters take remainingKwh before rangeKm, the reverse of the order that hashCode,
     * equals and toString use.
     */
    public BydBatteryReading(double percent, double remainingKwh, int rangeKm, boolean charging) {
        this.percent = percent;
        this.rangeKm = rangeKm;
        this.remainingKwh = remainingKwh;
        this.charging = charging;
    }

    public final int hashCode() {
        // Each double is hashed as Double.hashCode does, folding its 64 bits by XOR of the high
        // and low halves; the boolean adds 1231 for true and 1237 for false.
        long percentBits = Double.doubleToLongBits(this.percent);
        long remainingBits = Double.doubleToLongBits(this.remainingKwh);
        return (((((((int) (percentBits ^ (percentBits >>> 32))) * 31) + this.rangeKm) * 31) + ((int) (remainingBits ^ (remainingBits >>> 32)))) * 31) + (this.charging ? 1231 : 1237);
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof BydBatteryReading)) {
                return false;
            }
            BydBatteryReading bydBatteryReading = (BydBatteryReading) other;
            // Double.compare matches the bit-based hash: NaN equals NaN, but 0.0 and -0.0 differ,
            // so equal readings always hash alike.
            if (Double.compare(this.percent, bydBatteryReading.percent) != 0) {
                return false;
            }
            if (this.rangeKm != bydBatteryReading.rangeKm) {
                return false;
            }
            if (Double.compare(this.remainingKwh, bydBatteryReading.remainingKwh) != 0) {
                return false;
            }
            if (this.charging != bydBatteryReading.charging) {
                return false;
            }
        }
        return true;
    }

    public final String toString() {
        return "BydBatteryReading(percent=" + this.percent + ", rangeKm=" + this.rangeKm + ", remainingKwh=" + this.remainingKwh + ", charging=" + this.charging + ")";
    }
}
