/*
 * Immutable timestamped speed reading whose equality and hash cover both fields.
 */
package com.evvelin.xcertplay.transport;

/**
 * A vehicle speed sample: elapsed time in milliseconds and speed in meters per second.
 */
public final class VehicleSpeedSample {
    public final long elapsedMillis;
    public final double metersPerSecond;

    public VehicleSpeedSample(long elapsedMillis, double metersPerSecond) {
        this.elapsedMillis = elapsedMillis;
        this.metersPerSecond = metersPerSecond;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VehicleSpeedSample)) return false;
        VehicleSpeedSample that = (VehicleSpeedSample) o;
        if (this.elapsedMillis != that.elapsedMillis) return false;
        // Double.compare makes NaN equal to NaN and treats 0.0 and -0.0 as different, which
        // matches the bit-based hash below.
        if (Double.compare(this.metersPerSecond, that.metersPerSecond) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        long longBits = elapsedMillis;
        // Folds the 64-bit value into 32 bits by XORing its two halves, as Long.hashCode does.
        int h0 = (int)(longBits ^ (longBits >>> 32));
        longBits = Double.doubleToLongBits(metersPerSecond);
        int h1 = (int)(longBits ^ (longBits >>> 32));
        // For 1000 ms at 0.0 m/s, h0 is 1000 and h1 is 0, giving 31000.
        return h0 * 31 + h1;
    }

    @Override
    public String toString() {
        return "VehicleSpeedSample(elapsedMillis=" + elapsedMillis + ", metersPerSecond=" + metersPerSecond + ")";
    }
}
