package com.renbedor.v11

import org.junit.Assert.assertEquals
import org.junit.Test

class VideoPolicyTest {
    private fun pick(width: Int, height: Int, fps: Int, max: Int, limits: VideoPolicy.Limits?) =
        VideoPolicy.choose(width, height, fps, max, limits).let { "${it.width}x${it.height}@${it.fps}" }

    @Test
    fun stepsDownUntilTheDecoderFitsThenFallsBackAndLowersTheCeiling() {
        // Up to 1536 wide at 30 fps only: 100% is skipped, 80% at 60 is refused, 80% at 30 fits.
        val upTo1536 = VideoPolicy.Limits { w, _, fps -> w <= 1536 && fps <= 30 }
        assertEquals("1536x864@30", pick(1920, 1080, 60, 100, upTo1536))
        // 60 fps is preferred where supported; a 70% ceiling starts at 70%.
        assertEquals("1344x756@60", pick(1920, 1080, 60, 70, VideoPolicy.Limits { _, _, _ -> true }))
        // Nothing supported: fit into 1280x800 in the source orientation, never upscale.
        assertEquals("1280x800@30", pick(2560, 1600, 60, 100, null))
        assertEquals("800x1280@30", pick(1600, 2560, 60, 100, VideoPolicy.Limits { _, _, _ -> false }))
        assertEquals("1024x600@30", pick(1024, 600, 60, 100, null))
        // After a failure at 80% of the full width the next ceiling is 70; below 40% it drops by 10.
        assertEquals(70, VideoPolicy.nextCeiling(1536, 1920))
        assertEquals(25, VideoPolicy.nextCeiling(35, 100))
        assertEquals(10, VideoPolicy.nextCeiling(5, 100))
    }
}
