/*
 * Checks that AutostartSettings.vendorIntent offers a vendor settings screen only when the package
 * manager can resolve that activity.
 */
package com.evvelin.xcertplay

import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AutostartSettingsTest {
    @Test
    fun onlyAVendorScreenThatTheHeadUnitHasIsOffered() {
        val app = RuntimeEnvironment.getApplication()
        // With no vendor activity installed in the test package manager, the result is null.
        assertNull(AutostartSettings.vendorIntent(app))
        val vivo = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        // After the vendor's background-start manager activity is registered in the shadow package
        // manager, the intent targets exactly that component.
        shadowOf(app.packageManager).addActivityIfNotPresent(vivo)
        assertEquals(vivo, AutostartSettings.vendorIntent(app)?.component)
    }
}
