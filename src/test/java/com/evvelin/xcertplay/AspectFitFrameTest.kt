/*
 * Checks that AspectFitFrame, given a 1920×1080 picture, measures itself to the largest size with
 * that aspect ratio that fits the AT_MOST limits, bounded by width in one case and by height in
 * the other.
 */
package com.evvelin.xcertplay

import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AspectFitFrameTest {
    /** A 16:9 picture in a square space takes the full width and 9/16 of it in height. */
    @Test
    fun keepsThePictureAspect() {
        val frame = AspectFitFrame(RuntimeEnvironment.getApplication(), 1920, 1080)
        frame.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
        assertEquals(1000, frame.measuredWidth)
        // 1000 × 1080 / 1920 = 562.5, and the frame reports 562.
        assertEquals(562, frame.measuredHeight)
        frame.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.AT_MOST))
        // Height is the tighter limit here: 540 × 1920 / 1080 = 960.
        assertEquals(960, frame.measuredWidth)
        assertEquals(540, frame.measuredHeight)
    }
}
