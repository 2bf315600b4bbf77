package com.evvelin.xcertplay.media;

/**
 * Coded size is in whole macroblocks, and width and height are after cropping. Equality and hash
 * cover all four fields.
 */
public final class H264Sps$Size {
    public final int codedHeight;
    public final int codedWidth;
    public final int height;
    public final int width;

    /**
     * Arguments are coded width, coded height, then displayed width and height, unlike the field
     * order.
     */
    public H264Sps$Size(int codedWidth, int codedHeight, int width, int height) {
        this.codedWidth = codedWidth;
        this.codedHeight = codedHeight;
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof H264Sps$Size)) {
            return false;
        }
        H264Sps$Size other = (H264Sps$Size) obj;
        if (this.codedWidth != other.codedWidth || this.codedHeight != other.codedHeight || this.width != other.width || this.height != other.height) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return (((((Integer.hashCode(this.codedWidth) * 31) + Integer.hashCode(this.codedHeight)) * 31) + Integer.hashCode(this.width)) * 31) + Integer.hashCode(this.height);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Size(codedWidth=");
        sb.append(this.codedWidth);
        sb.append(", codedHeight=");
        sb.append(this.codedHeight);
        sb.append(", width=");
        sb.append(this.width);
        sb.append(", height=");
        sb.append(this.height);
        sb.append(")");
        return sb.toString();
    }
}
