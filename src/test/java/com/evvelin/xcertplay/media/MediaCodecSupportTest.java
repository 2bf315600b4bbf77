/*
 * Checks how MediaCodecSupport splits an Annex B buffer into NAL units and sorts a whole access
 * unit as a key frame with parameter sets, a key frame without them, or other, for both H.264 and
 * H.265.
 */
package com.evvelin.xcertplay.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evvelin.xcertplay.airplay.VideoCodec;

import java.util.List;

import org.junit.Test;

public class MediaCodecSupportTest {
    @Test
    public void sortsAccessUnitsByKeyFrameAndParameterSets() {
        // SPS, PPS and an IDR slice behind 4- and 3-byte start codes.
        byte[] keyWithSets = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, (byte) 0xce, 0, 0, 1, 0x65, (byte) 0x88};
        // Both start code lengths are stripped, so each unit holds only its header and payload
        // bytes.
        List<byte[]> units = MediaCodecSupport.nalUnits(keyWithSets);
        assertEquals(3, units.size());
        assertArrayEquals(new byte[]{0x67, 0x42}, units.get(0));
        assertArrayEquals(new byte[]{0x65, (byte) 0x88}, units.get(2));
        // The H.264 type is the low five bits of the first byte: 0x67 is 7 (SPS), 0x68 is 8 (PPS),
        // 0x65 is 5 (IDR) and 0x41 is 1, a non-IDR slice.
        assertEquals(MediaCodecSupport.AccessUnit.KEY_WITH_PARAMETER_SETS,
                MediaCodecSupport.classify(VideoCodec.H264, keyWithSets));
        assertEquals(MediaCodecSupport.AccessUnit.KEY_WITHOUT_PARAMETER_SETS,
                MediaCodecSupport.classify(VideoCodec.H264, new byte[]{0, 0, 1, 0x65, (byte) 0x88}));
        assertEquals(MediaCodecSupport.AccessUnit.OTHER,
                MediaCodecSupport.classify(VideoCodec.H264, new byte[]{0, 0, 1, 0x41, (byte) 0x9a}));
        // H.265: an IDR_W_RADL (type 19) without a VPS lacks a parameter set.
        byte[] hevc = {0, 0, 1, 0x42, 0x01, 0, 0, 1, 0x44, 0x01, 0, 0, 1, 0x26, 0x01};
        // In H.265 the type is the first byte shifted right by one: 0x42 gives 33 (SPS), 0x44
        // gives 34 (PPS) and 0x26 gives 19.
        assertEquals(MediaCodecSupport.AccessUnit.KEY_WITHOUT_PARAMETER_SETS,
                MediaCodecSupport.classify(VideoCodec.H265, hevc));
    }
}
