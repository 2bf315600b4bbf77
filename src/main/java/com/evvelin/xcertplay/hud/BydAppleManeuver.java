/*
 * Immutable value holding one navigation maneuver: distance, type, driving side, road name and
 * three optional Long figures for remaining time, remaining distance and arrival time. equals,
 * hashCode and toString all walk the fields in constructor order, so two instances with the same
 * seven values compare equal and hash alike.
 */
package com.evvelin.xcertplay.hud;

import java.util.Objects;

public final class BydAppleManeuver {
    public final int distanceMeters;
    public final Long remainingMeters;
    public final String road;
    public final Long remainingSeconds;
    public final int type;

    /**
     * The argument order differs from the field declaration order; callers must pass type before
     * drivingSide and remainingSeconds before remainingMeters.
     */
    public BydAppleManeuver(int distanceMeters, int type, int drivingSide, String road, Long remainingSeconds, Long remainingMeters, Long arrivalEpochSeconds) {
        String road2 = road;
        this.distanceMeters = distanceMeters;
        this.type = type;
        this.drivingSide = drivingSide;
        this.road = road2;
        this.remainingSeconds = remainingSeconds;
        this.remainingMeters = remainingMeters;
        this.arrivalEpochSeconds = arrivalEpochSeconds;
    }

    public final int hashCode() {
        // Standard 31-multiplier chain over the fields; road is hashed directly, so it must be
        // non-null, while a null Long contributes 0.
        int result = ((this.distanceMeters * 31) + this.type) * 31;
        int side = this.drivingSide;
        int result2 = (((((result + side) * 31) + this.road.hashCode()) * 31) + (this.remainingSeconds == null ? 0 : this.remainingSeconds.hashCode())) * 31;
        Long meters = this.remainingMeters;
        int result3 = (result2 + (meters == null ? 0 : meters.hashCode())) * 31;
        Long arrival = this.arrivalEpochSeconds;
        return result3 + (arrival != null ? arrival.hashCode() : 0);
    }

    public final boolean equals(Object other) {
        // The same instance returns true at once; otherwise each field is compared in turn, with
        // Objects.equals letting two null Longs match.
        if (this != other) {
            if (!(other instanceof BydAppleManeuver)) {
                return false;
            }
            BydAppleManeuver bydAppleManeuver = (BydAppleManeuver) other;
            if (this.distanceMeters != bydAppleManeuver.distanceMeters) {
                return false;
            }
            if (this.type != bydAppleManeuver.type) {
                return false;
            }
            if (this.drivingSide != bydAppleManeuver.drivingSide) {
                return false;
            }
            if (!Objects.equals(this.road, bydAppleManeuver.road)) {
                return false;
            }
            if (!Objects.equals(this.remainingSeconds, bydAppleManeuver.remainingSeconds)) {
                return false;
            }
            if (!Objects.equals(this.remainingMeters, bydAppleManeuver.remainingMeters)) {
                return false;
            }
            if (!Objects.equals(this.arrivalEpochSeconds, bydAppleManeuver.arrivalEpochSeconds)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Declared after the methods but still set by the constructor like the other fields.
     */
    public final Long arrivalEpochSeconds;
    public final int drivingSide;

    public final String toString() {
        return "BydAppleManeuver(distanceMeters=" + this.distanceMeters + ", type=" + this.type + ", drivingSide=" + this.drivingSide + ", road=" + this.road + ", remainingSeconds=" + this.remainingSeconds + ", remainingMeters=" + this.remainingMeters + ", arrivalEpochSeconds=" + this.arrivalEpochSeconds + ")";
    }
}
