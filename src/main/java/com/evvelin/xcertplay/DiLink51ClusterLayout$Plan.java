package com.evvelin.xcertplay;

public final class DiLink51ClusterLayout$Plan {
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final boolean fullMap;

    /**
     * The argument order puts fullMap first, unlike the field order and toString, which both list
     * it last.
     */
    public DiLink51ClusterLayout$Plan(boolean fullMap, int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.fullMap = fullMap;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof DiLink51ClusterLayout$Plan) {
                DiLink51ClusterLayout$Plan that = (DiLink51ClusterLayout$Plan) other;
                // Equal only when all five fields match.
                return this.left == that.left && this.top == that.top && this.width == that.width && this.height == that.height && this.fullMap == that.fullMap;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Multiplies by 31 at each step; fullMap adds 1231 or 1237, as Boolean.hashCode does, so
        // equal plans always hash equally.
        return (((((((this.left * 31) + this.top) * 31) + this.width) * 31) + this.height) * 31) + (this.fullMap ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Plan(left=");
        sb.append(this.left);
        sb.append(", top=");
        sb.append(this.top);
        sb.append(", width=");
        sb.append(this.width);
        sb.append(", height=");
        sb.append(this.height);
        sb.append(", fullMap=");
        sb.append(this.fullMap);
        sb.append(")");
        return sb.toString();
    }
}
