package com.evvelin.xcertplay;

/**
 * A pointer id and position. Equality uses Float.compare, so NaN equals NaN and 0.0 differs from
 * -0.0. decide matches fingers by id only.
 */
public final class CarPlayGestures$Finger {
    public final int id;
    public final float x;
    public final float y;

    public CarPlayGestures$Finger(int id, float x, float y) {
        this.id = id;
        this.x = x;
        this.y = y;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CarPlayGestures$Finger)) {
            return false;
        }
        CarPlayGestures$Finger finger = (CarPlayGestures$Finger) obj;
        if (this.id != finger.id) {
            return false;
        }
        if (Float.compare(this.x, finger.x) != 0) {
            return false;
        }
        return Float.compare(this.y, finger.y) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(this.y) + ((Float.hashCode(this.x) + (Integer.hashCode(this.id) * 31)) * 31);
    }

    public final String toString() {
        return "Finger(id=" + this.id + ", x=" + this.x + ", y=" + this.y + ")";
    }
}
