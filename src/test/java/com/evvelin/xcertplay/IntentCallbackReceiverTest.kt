/*
 * Checks that a registered IntentCallbackReceiver hands a matching broadcast to its callback,
 * which records the intent's action for comparison.
 */
package com.evvelin.xcertplay

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntentCallbackReceiverTest {
    @Test
    fun handsEachBroadcastToTheCallback() {
        val app = RuntimeEnvironment.getApplication()
        val got = mutableListOf<String?>()
        app.registerReceiver(IntentCallbackReceiver { got += it.action }, IntentFilter("com.carup.car.TEST"))
        app.sendBroadcast(Intent("com.carup.car.TEST"))
        // Robolectric delivers the broadcast through the main looper, so until it idles the
        // callback has not run and the list is still empty.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("com.carup.car.TEST"), got)
    }
}
