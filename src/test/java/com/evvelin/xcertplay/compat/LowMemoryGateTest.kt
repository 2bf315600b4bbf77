/*
 * Sets the memory class and the available memory on Robolectric's ActivityManager, then reads
 * LowMemoryGate.snapshot and returns its tight and critical flags. Total RAM is fixed at 2048 MB
 * in every case.
 */
package com.evvelin.xcertplay.compat

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LowMemoryGateTest {
    private fun gate(heapClassMb: Int, availMb: Long): Pair<Boolean, Boolean> {
        val app = RuntimeEnvironment.getApplication()
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setMemoryClass(heapClassMb)
        shadowOf(am).setMemoryInfo(
            ActivityManager.MemoryInfo().apply {
                // MemoryInfo holds bytes, while the helper takes megabytes.
                availMem = availMb * 1048576
                totalMem = 2048L * 1048576
            },
        )
        val s = LowMemoryGate.snapshot(app)
        assertEquals(2048L, s.totalMb)
        return s.tight to s.critical
    }

    @Test
    fun tightAndCriticalFollowHeapClassAndFreeRam() {
        // In the four cases, a 128 MB heap class with 500 MB free is tight only, and 256 MB with
        // 1024 MB free is neither. Either little free RAM (300 MB) or a very small heap class (48
        // MB) makes both flags true.
        assertEquals(true to false, gate(128, 500))
        assertEquals(false to false, gate(256, 1024))
        assertEquals(true to true, gate(256, 300))
        assertEquals(true to true, gate(48, 1024))
    }
}
