/*
 * Extracts the coded and displayed picture size from an H.264 sequence parameter set. parse checks
 * the NAL type and strips emulation prevention bytes into a plain payload. It then walks the SPS
 * fields in their fixed order with a BitReader, reading and discarding the fields it does not need
 * so that later fields stay aligned. It ends after the cropping fields and returns an immutable
 * Size, or null.
 */
package com.evvelin.xcertplay.media;

import java.io.ByteArrayOutputStream;
import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class H264Sps {

    /**
     * Only these profile_idc values carry chroma format, bit depth and scaling matrix fields in
     * the SPS; any other profile skips straight to the frame fields.
     */
    public static final Set<Integer> HIGH_PROFILES = ArraysKt.toSet(new Integer[]{100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135});

    /**
     * Parses a raw H264 SPS NAL unit (including the single header byte) and returns the coded and
     * displayed size, or null if the data is not an SPS or the size is out of range. Scaling lists
     * are only read to skip over them; parsing stops after the frame cropping fields.
     */
    public static Size parse(byte[] nal) {
        if (nal.length == 0) {
            return null;
        }
        // The low five bits of the header byte are nal_unit_type, and 7 is an SPS, so any other
        // NAL unit is rejected here.
        if ((nal[0] & 0x1f) != 7) {
            return null;
        }
        // Drop emulation prevention bytes (0x03 following two zero bytes)
        ByteArrayOutputStream stream = new ByteArrayOutputStream(nal.length);
        // Starting at 1 leaves the header byte out of the payload, so the first value read below
        // is profile_idc.
        int i = 1;
        int length = nal.length;
        int zeroCount = 0;
        while (i < length) {
            int value = nal[i] & 255;
            // A 3 is dropped only after two zero bytes, so 00 00 03 01 becomes 00 00 01; resetting
            // the count after a drop keeps a following zero from being treated as a third zero.
            if (zeroCount < 2 || value != 3) {
                stream.write(value);
                zeroCount = value == 0 ? zeroCount + 1 : 0;
            } else {
                zeroCount = 0;
            }
            i++;
        }
        byte[] rbsp = stream.toByteArray();
        BitReader reader = new BitReader(rbsp);
        int profile = reader.bits(8);
        // Skips the constraint flag byte and level_idc together.
        reader.bits(16);
        // The field at this position is seq_parameter_set_id, which the size calculation does not
        // need.
        reader.ue();
        int chromaFormat;
        if (!HIGH_PROFILES.contains(profile)) {
            // Without the high-profile fields the chroma format is taken as 1 (4:2:0), which sets
            // the crop units further down.
            chromaFormat = 1;
        } else {
            chromaFormat = reader.ue();
            if (chromaFormat == 3) {
                // separate_colour_plane_flag is present only for chroma format 3.
                reader.bits(1);
            }
            // The next three fields are the luma and chroma bit depths and the transform bypass
            // flag; all are discarded.
            reader.ue();
            reader.ue();
            reader.bits(1);
            if (reader.bits(1) == 1) {
                // seq_scaling_matrix_present_flag was set; 4:4:4 streams carry 12 list flags and
                // all others carry 8.
                int listCount = chromaFormat == 3 ? 12 : 8;
                for (int list = 0; list < listCount; list++) {
                    if (reader.bits(1) == 1) {
                        // The first six lists are 4x4 (16 entries) and the rest are 8x8 (64
                        // entries).
                        int listSize = list < 6 ? 16 : 64;
                        int nextScale = 8;
                        int lastScale = 8;
                        for (int j = 0; j < listSize; j++) {
                            // Once nextScale reaches 0, the remaining entries of the list carry no
                            // data, so nothing more is read for them; adding 256 before the modulo
                            // keeps the sum non-negative for deltas as low as -256 + lastScale.
                            if (nextScale != 0) {
                                nextScale = ((reader.se() + lastScale) + 256) % 256;
                            }
                            if (nextScale != 0) {
                                lastScale = nextScale;
                            }
                        }
                    }
                }
            }
        }
        // Discards log2_max_frame_num_minus4, then reads pic_order_cnt_type, whose value decides
        // which fields follow.
        reader.ue();
        int pocType = reader.ue();
        if (pocType != 0) {
            // Type 1 carries an offset cycle whose length is read from the stream; type 2 carries
            // no extra fields, so it falls through without reading anything.
            if (pocType == 1) {
                reader.bits(1);
                reader.se();
                reader.se();
                int cycleLength = reader.ue();
                for (int j = 0; j < cycleLength; j++) {
                    reader.se();
                }
            }
        } else {
            // For type 0, only log2_max_pic_order_cnt_lsb_minus4 follows.
            reader.ue();
        }
        // Discards max_num_ref_frames and the gaps-in-frame_num flag before the picture
        // dimensions.
        reader.ue();
        reader.bits(1);
        // Both dimensions are stored minus one; height is in map units, which are field-height
        // when frames may be interlaced.
        int widthInMbs = reader.ue() + 1;
        int heightInMapUnits = reader.ue() + 1;
        int frameMbsOnly = reader.bits(1);
        if (frameMbsOnly == 0) {
            // mb_adaptive_frame_field_flag exists only when field coding is allowed.
            reader.bits(1);
        }
        reader.bits(1);
        int codedWidth = widthInMbs * 16;
        // heightFactor is 2 when frame_mbs_only is 0, because each map unit then spans two
        // macroblock rows; for example 34 map units give 34 * 2 * 16 = 1088 rows.
        int heightFactor = 2 - frameMbsOnly;
        int codedHeight = heightInMapUnits * heightFactor * 16;
        int width = codedWidth;
        int height = codedHeight;
        if (reader.bits(1) == 1) {
            // Crop offsets are in chroma sample units: two pixels horizontally for 4:2:0 and
            // 4:2:2, two rows vertically for 4:2:0, doubled again for field coding. For example,
            // 1920x1088 4:2:0 progressive with cropBottom 4 gives 1088 - 4 * 2 = 1080.
            int cropUnitX = (chromaFormat == 1 || chromaFormat == 2) ? 2 : 1;
            int cropUnitY = (chromaFormat == 1 ? 2 : 1) * heightFactor;
            int cropLeft = reader.ue();
            int cropRight = reader.ue();
            int cropTop = reader.ue();
            int cropBottom = reader.ue();
            width = codedWidth - (cropLeft + cropRight) * cropUnitX;
            height = codedHeight - (cropTop + cropBottom) * cropUnitY;
        }
        // Sizes outside these bounds return null, just like a non-SPS input, so the caller handles
        // both the same way.
        if (width >= 64 && height >= 64 && codedWidth <= 8192 && codedHeight <= 8192) {
            return new Size(codedWidth, codedHeight, width, height);
        }
        return null;
    }

    /**
     * Holds the macroblock-aligned coded size and the cropped display size; equality and hashing
     * cover all four fields.
     */
    public static final class Size {
        public final int codedHeight;
        public final int codedWidth;
        public final int height;
        public final int width;

        public Size(int codedWidth, int codedHeight, int width, int height) {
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
            if (!(obj instanceof Size)) {
                return false;
            }
            Size other = (Size) obj;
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
}
