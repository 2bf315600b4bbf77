/*
 * Lays out a SplitColumn inside a plain Activity with exact measure specs, then checks the tops
 * and heights it gives its children, including a GONE child and the pixel lost to integer
 * division.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.Application
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SplitColumnTest {
    @Test
    fun equalRowsFillTheHeightAndTheLeftoverGoesToTheFirstGap() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val column = SplitColumn(activity, 2, 48, 0)
        val children = List(4) { View(activity) }
        children.forEach(column::addView)
        // The GONE child takes neither a row nor a gap, so the height is shared by three rows.
        children[3].visibility = View.GONE
        column.measure(
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(101, View.MeasureSpec.EXACTLY),
        )
        column.layout(0, 0, 200, 101)
        // (101 - 2 * 2) / 3 = 32 px each; the one pixel lost to the division widens the first gap.
        assertEquals(listOf(0, 35, 69), children.take(3).map { it.top })
        assertEquals(listOf(32, 32, 32), children.take(3).map { it.height })
        // Each child is given the column's full exact width.
        assertEquals(200, children[0].width)
    }
}
