package com.evvelin.xcertplay.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VideoStatsTest {
    @Test
    public void linkIsTheRateOfTheLastWholeSecondWhileVideoFlows() {
        long start = 5_000_000_000_000L;
        VideoStats.received(600_000, start);
        VideoStats.received(650_000, start + 500_000_000L);
        // The window closes on the first frame a second or more after it began.
        VideoStats.received(10_000, start + 1_000_000_000L);
        assertEquals("1250kB/s", VideoStats.link(start + 1_200_000_000L));
        // No video for more than two seconds: the figure is stale.
        assertEquals("unknown", VideoStats.link(start + 3_500_000_000L));
    }
}
