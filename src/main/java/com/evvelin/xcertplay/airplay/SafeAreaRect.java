/*
 * Holds the four edges of a rectangle and rejects, at construction, any whose left or top is
 * negative or whose width or height is not positive; equality and hashing go by all four edges.
 */
package com.evvelin.xcertplay.airplay;

/** A non-empty rectangle given by its left, top, right and bottom edges. */
public final class SafeAreaRect {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public SafeAreaRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // The fields are assigned first, but a failing check throws, so no instance is returned;
        // for example (5, 0, 5, 10) fails because right equals left, giving zero width.
        if (left < 0 || top < 0 || right <= left || bottom <= top) {
            throw new IllegalArgumentException(
                    "Safe area coordinates must describe a non-empty rectangle");
        }
    }

    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SafeAreaRect)) return false;
        SafeAreaRect rect = (SafeAreaRect) other;
        return this.left == rect.left && this.top == rect.top
                && this.right == rect.right && this.bottom == rect.bottom;
    }

    /**
     * Folds the edges in declaration order with the factor 31, so equal rectangles always give
     * equal hashes.
     */
    @Override public final int hashCode() {
        int value = this.left;
        value = value * 31 + this.top;
        value = value * 31 + this.right;
        return value * 31 + this.bottom;
    }

    @Override public final String toString() {
        return "SafeAreaRect(left=" + this.left + ", top=" + this.top
                + ", right=" + this.right + ", bottom=" + this.bottom + ")";
    }
}
