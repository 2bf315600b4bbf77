/*
 * Builds a ClusterMapPresentation on a display that Robolectric adds for the test, and checks its
 * state right after create. The last constructor argument is a callback that receives each
 * Surface; collecting them into a list shows that none was handed over before the stream has one.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.hardware.display.DisplayManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ClusterMapPresentationTest {
    /** Until the stream has a surface, the cluster says that it waits for the map. */
    @Test
    fun waitsForTheMapUntilTheSurfaceComes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The qualifier string sizes the added display; addDisplay returns its id, which
        // DisplayManager then resolves to a Display.
        val id = ShadowDisplayManager.addDisplay("w1280dp-h480dp")
        val display = activity.getSystemService(DisplayManager::class.java)!!.getDisplay(id)
        val surfaces = ArrayList<android.view.Surface>()
        val presentation = ClusterMapPresentation(activity, display, 1280, 480) { surfaces.add(it) }
        presentation.create()
        val label = presentation.waitingLabel
        assertNotNull(label)
        assertEquals(View.VISIBLE, label!!.visibility)
        assertEquals(activity.getString(com.carup.car.R.string.cluster_waiting_for_map), label.text.toString())
        assertEquals(0, surfaces.size)
    }
}
