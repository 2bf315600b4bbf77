package com.evvelin.xcertplay;

/**
 * Holds values in tenths. Two places are equal only when both stored ints match, and hashCode
 * follows the same fields.
 */
public final class SunLocation$Place {
    public final int latitudeTenths;
    public final int longitudeTenths;

    public SunLocation$Place(int latitudeTenths, int longitudeTenths) {
        this.latitudeTenths = latitudeTenths;
        this.longitudeTenths = longitudeTenths;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SunLocation$Place)) {
            return false;
        }
        SunLocation$Place sunPlace = (SunLocation$Place) other;
        return this.latitudeTenths == sunPlace.latitudeTenths && this.longitudeTenths == sunPlace.longitudeTenths;
    }

    @Override
    public final int hashCode() {
        // Example: latitudeTenths 1 and longitudeTenths 2 give 1 * 31 + 2 = 33.
        return (this.latitudeTenths * 31) + this.longitudeTenths;
    }

    @Override
    public final String toString() {
        return "Place(latitudeTenths=" + this.latitudeTenths + ", longitudeTenths=" + this.longitudeTenths + ')';
    }
}
