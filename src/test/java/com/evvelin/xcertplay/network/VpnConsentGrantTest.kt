/*
 * Checks that VpnConsentGrant.grantConfirmed, run against a plain Robolectric application with
 * nothing set up beforehand, reports a grant whose kind is "held".
 */
package com.evvelin.xcertplay.network

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VpnConsentGrantTest {
    @Test
    fun consentThatIsAlreadyHeldIsReportedWithoutAskingForRoot() {
        val grant = VpnConsentGrant.grantConfirmed(RuntimeEnvironment.getApplication())
        assertEquals("held", grant.kind)
    }
}
