/*
 * Immutable record of one reading of range, range warning, battery level, stored and maximum
 * charge, maximum range and charging state, the type returned by VehicleStatusProvider.snapshot().
 * Equality and hashing cover all seven fields, and the constructor stores each value without
 * checking its range or its consistency with the others.
 */
package com.evvelin.xcertplay.transport;

/**
 * Snapshot of vehicle status fields: range, battery, charge and charging state.
 */
public final class VehicleStatusSnapshot {
    public final int rangeKm;
    public final boolean rangeWarning;
    public final double batteryPercent;
    public final long currentChargeWh;
    public final long maxChargeWh;
    public final int maxRangeKm;
    public final boolean charging;

    public VehicleStatusSnapshot(int rangeKm, boolean rangeWarning, double batteryPercent, long currentChargeWh, long maxChargeWh, int maxRangeKm, boolean charging) {
        this.rangeKm = rangeKm;
        this.rangeWarning = rangeWarning;
        this.batteryPercent = batteryPercent;
        this.currentChargeWh = currentChargeWh;
        this.maxChargeWh = maxChargeWh;
        this.maxRangeKm = maxRangeKm;
        this.charging = charging;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VehicleStatusSnapshot)) return false;
        VehicleStatusSnapshot that = (VehicleStatusSnapshot) o;
        if (this.rangeKm != that.rangeKm) return false;
        if (this.rangeWarning != that.rangeWarning) return false;
        // Uses Double.compare rather than ==, so a NaN batteryPercent still equals itself and 0.0
        // differs from -0.0.
        if (Double.compare(this.batteryPercent, that.batteryPercent) != 0) return false;
        if (this.currentChargeWh != that.currentChargeWh) return false;
        if (this.maxChargeWh != that.maxChargeWh) return false;
        if (this.maxRangeKm != that.maxRangeKm) return false;
        if (this.charging != that.charging) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = rangeKm;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false; rangeKm 0 with
        // no warning yields 0 * 31 + 1237 = 1237 after this step.
        result = result * 31 + (rangeWarning ? 1231 : 1237);
        // The double is hashed through its raw bits, which matches the bit-level equality above.
        long bits = Double.doubleToLongBits(batteryPercent);
        result = result * 31 + (int)(bits ^ (bits >>> 32));
        // Each long is folded by XORing its upper 32 bits into the lower ones before the cast to
        // int.
        result = result * 31 + (int)(currentChargeWh ^ (currentChargeWh >>> 32));
        result = result * 31 + (int)(maxChargeWh ^ (maxChargeWh >>> 32));
        result = result * 31 + maxRangeKm;
        result = result * 31 + (charging ? 1231 : 1237);
        return result;
    }

    @Override
    public String toString() {
        return "VehicleStatusSnapshot(rangeKm=" + rangeKm + ", rangeWarning=" + rangeWarning + ", batteryPercent=" + batteryPercent + ", currentChargeWh=" + currentChargeWh + ", maxChargeWh=" + maxChargeWh + ", maxRangeKm=" + maxRangeKm + ", charging=" + charging + ")";
    }
}
