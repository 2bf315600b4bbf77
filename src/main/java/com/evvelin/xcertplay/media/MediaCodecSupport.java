package com.evvelin.xcertplay.media;

import com.evvelin.xcertplay.airplay.VideoCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MediaCodec helpers for the video decoder. */
public final class MediaCodecSupport {

    /**
     * Declaration order fixes ordinal() and the entries order; reordering changes both.
     */
    public enum AccessUnit {
        OTHER,
        KEY_WITH_PARAMETER_SETS,
        KEY_WITHOUT_PARAMETER_SETS;

        AccessUnit() {
        }
    }

    /**
     * The NAL units of Annex B data, each without its 3- or 4-byte start code. Bytes before the
     * first start code are skipped.
     */
    public static List<byte[]> nalUnits(byte[] annexB) {
        ArrayList<byte[]> units = new ArrayList<>();
        int start = -1;
        int i = 0;
        while (i + 2 < annexB.length) {
            if (annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1) {
                if (start >= 0) {
                    // A zero before the start code belongs to a 4-byte start code, not to the unit.
                    int end = i > start && annexB[i - 1] == 0 ? i - 1 : i;
                    if (end > start) {
                        units.add(Arrays.copyOfRange(annexB, start, end));
                    }
                }
                i += 3;
                start = i;
            } else {
                i++;
            }
        }
        if (start >= 0 && start < annexB.length) {
            units.add(Arrays.copyOfRange(annexB, start, annexB.length));
        }
        return units;
    }

    /** The NAL unit type of a unit without start code: 5 bits for H.264, 6 bits for H.265. */
    public static int nalType(VideoCodec codec, byte[] unit) {
        if (unit.length == 0) {
            return -1;
        }
        return codec == VideoCodec.H265 ? (unit[0] & 0x7e) >> 1 : unit[0] & 0x1f;
    }

    /** Whether a unit is a parameter set: SPS or PPS, and for H.265 also VPS. */
    public static boolean isParameterSet(VideoCodec codec, int type) {
        return codec == VideoCodec.H265 ? type == 32 || type == 33 || type == 34 : type == 7 || type == 8;
    }

    /**
     * Sorts an access unit: a key frame (IDR for H.264, IRAP for H.265) that carries every parameter
     * set it needs, a key frame without them, or anything else.
     */
    public static AccessUnit classify(VideoCodec codec, byte[] annexB) {
        boolean key = false;
        boolean vps = false;
        boolean sps = false;
        boolean pps = false;
        for (byte[] unit : nalUnits(annexB)) {
            int type = nalType(codec, unit);
            if (codec == VideoCodec.H265) {
                if (type >= 16 && type <= 21) key = true;
                else if (type == 32) vps = true;
                else if (type == 33) sps = true;
                else if (type == 34) pps = true;
            } else {
                if (type == 5) key = true;
                else if (type == 7) sps = true;
                else if (type == 8) pps = true;
            }
        }
        if (!key) {
            return AccessUnit.OTHER;
        }
        boolean complete = sps && pps && (codec != VideoCodec.H265 || vps);
        return complete ? AccessUnit.KEY_WITH_PARAMETER_SETS : AccessUnit.KEY_WITHOUT_PARAMETER_SETS;
    }
}
