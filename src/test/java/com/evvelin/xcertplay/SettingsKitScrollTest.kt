/*
 * Checks the scroll done by the lambda built from a view and 3. It scrolls the enclosing
 * ScrollView so that the view's top sits a third of the way down the viewport. The view is nested
 * two layouts deep, so its offset within the content is the sum of the heights above it at each
 * level.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsKitScrollTest {
    @Test
    fun scrollPutsTheViewAThirdDownTheViewport() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val scroll = ScrollView(activity)
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val inner = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val target = View(activity)
        // This 500 px filler sits above the inner column and adds 500 to the target's offset.
        column.addView(View(activity), LinearLayout.LayoutParams(100, 500))
        inner.addView(View(activity), LinearLayout.LayoutParams(100, 400))
        // The target follows a 400 px filler inside the inner column, so its own top there is 400.
        inner.addView(target, LinearLayout.LayoutParams(100, 600))
        column.addView(inner)
        scroll.addView(column)
        // ScrollView measures its content with no height limit, so the column is 500 + 400 + 600 =
        // 1500 tall. It can scroll up to 1500 - 600 = 900, which leaves room for the 700 the test
        // expects.
        scroll.measure(
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
        )
        scroll.layout(0, 0, 100, 600)
        // The target's top within the scrolled content is 500 + 400 = 900; 900 - 600 / 3 = 700.
        `SettingsKitKt$$ExternalSyntheticLambda0`(target, 3).run()
        assertEquals(700, scroll.scrollY)
    }
}
