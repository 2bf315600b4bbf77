/*
 * Holds Fit, an immutable rectangle of four floats given as left and top offsets plus width and
 * height, with value equality and hashing.
 */
package com.evvelin.xcertplay.airplay;

/**
 * Where the projected picture sits on the car's canvas.
 */
public final class CarPlayCanvasAlign {

    public static final class Fit {
        public final float height;
        public final float left;
        public final float top;
        public final float width;

        /**
         * Arguments come in left, top, width, height order, unlike the field declaration order.
         */
        public Fit(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Fit)) {
                return false;
            }
            Fit fit = (Fit) other;
            // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
            return Float.compare(this.left, fit.left) == 0 && Float.compare(this.top, fit.top) == 0 && Float.compare(this.width, fit.width) == 0 && Float.compare(this.height, fit.height) == 0;
        }

        public int hashCode() {
            // Folds left, top, width and height with factor 31, using the same fields as equals so
            // equal Fits hash alike.
            return Float.hashCode(this.height) + ((Float.hashCode(this.width) + ((Float.hashCode(this.top) + (Float.hashCode(this.left) * 31)) * 31)) * 31);
        }

        public String toString() {
            return "Fit(left=" + this.left + ", top=" + this.top + ", width=" + this.width + ", height=" + this.height + ")";
        }
    }
}
