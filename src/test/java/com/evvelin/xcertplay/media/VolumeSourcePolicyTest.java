package com.evvelin.xcertplay.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VolumeSourcePolicyTest {
    @Test
    public void learnsASourceFromABurstThatChangesTheLevel() {
        VolumeSourcePolicy policy = new VolumeSourcePolicy();
        policy.offer(3, 5, 15, 0);
        // A single event from an unknown source is not followed yet.
        assertEquals(-1, policy.finish(350));
        policy.offer(3, 6, 15, 3000);
        assertEquals(3, policy.finish(3350));
        policy.offer(3, 8, 15, 4000);
        assertEquals(3, policy.finish(4350));
        assertEquals(0.1f, policy.gain(), 1e-4f);
        // Mixed sources in one burst forget what was learned.
        policy.offer(3, 8, 15, 5000);
        policy.offer(4, 8, 15, 5010);
        assertEquals(-1, policy.finish(5350));
        // Offers shortly after a native event are ignored.
        policy.nativeEvent(6000);
        policy.offer(3, 0, 15, 6500);
        assertEquals(-1, policy.finish(6850));
    }
}
