package com.evvelin.xcertplay.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class H264SpsTest {
    @Test
    public void readsCodedAndCroppedSize() {
        // Baseline 1920x1088 cropped to 1080; carries an emulation prevention byte after 00 00.
        byte[] baseline = {0x67, 0x42, 0x00, 0x00, 0x03, 0x02, 0x07, 0x40, 0x3c, 0x01, 0x13, (byte) 0xf2, (byte) 0xc0};
        assertEquals(new H264Sps.Size(1920, 1088, 1920, 1080), H264Sps.parse(baseline));
        // High profile with a scaling list and field coding: 23 map units of field pairs are 736 rows.
        byte[] high = {0x67, 0x64, 0x00, 0x1f, (byte) 0xad, (byte) 0x84, 0x40, 0x5a, 0x01, 0x40, 0x2e, 0x50};
        assertEquals(new H264Sps.Size(1280, 736, 1280, 736), H264Sps.parse(high));
    }

    @Test
    public void rejectsOtherNalUnits() {
        assertNull(H264Sps.parse(new byte[0]));
        assertNull(H264Sps.parse(new byte[]{0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
    }
}
