/*
 * Checks settings rules with Robolectric supplying an Application, so the preference-backed and
 * Activity-backed helpers run without a device. The tests are independent except for
 * ScreenRotation.trial, which is shared mutable state that endTrial resets after every test.
 * Without that reset, a failed rotation test would leave a forced trial for later tests. The QR
 * test encodes with the app's own encoder and decodes with ZXing, so it checks the produced matrix
 * itself.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.Application
import android.content.Context
import com.evvelin.xcertplay.orchestration.ManualHotspotValidation.Error
import com.evvelin.xcertplay.qr.QrMatrix
import com.evvelin.xcertplay.qr.encode
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules the settings rows rest on: hotspot details, resolution bounds, the rotation trial, the Wi-Fi QR code. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRulesTest {
    @After
    fun endTrial() {
        ScreenRotation.trial = null
    }

    @Test
    fun hotspotNameTakesOneTo32BytesAndPasswordEightTo63Characters() {
        // An empty password passes while seven characters fail, so the eight-to-63 length rule is
        // not applied to an empty password.
        assertNull(manualHotspotError("CarUp", ""))
        // Both upper bounds are inclusive: 32 one-byte name characters and 63 password characters
        // are accepted.
        assertNull(manualHotspotError("x".repeat(32), "p".repeat(63)))
        // A name made only of a space is reported as empty, not accepted.
        assertEquals(Error.EMPTY_NAME, manualHotspotError(" ", "12345678"))
        // 17 two-byte characters are 34 bytes.
        assertEquals(Error.LONG_NAME, manualHotspotError("é".repeat(17), "12345678"))
        // Seven and 64 characters fall just outside the range on either side.
        assertEquals(Error.PASSWORD_LENGTH, manualHotspotError("CarUp", "1234567"))
        assertEquals(Error.PASSWORD_LENGTH, manualHotspotError("CarUp", "p".repeat(64)))
        // A NUL inside an otherwise valid name is rejected as an invalid character.
        assertEquals(Error.INVALID_CHARACTER, manualHotspotError("Car\u0000Up", "12345678"))
    }

    @Test
    fun resolutionScaleStaysWithinSixToTenTenths() {
        val app = RuntimeEnvironment.getApplication()
        // The test writes straight into the file and key that loadDisplayScaleTenths reads; if
        // either differed, the stored 3 would not come back as 6.
        val prefs = app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
        // With nothing stored, the scale is 10 tenths, the top of the range.
        assertEquals(10, app.loadDisplayScaleTenths())
        prefs.edit().putInt("display_scale_tenths", 3).commit()
        // Out-of-range values are clamped, not rejected: 3 is raised to 6 and 14 is cut to 10.
        assertEquals(6, app.loadDisplayScaleTenths())
        prefs.edit().putInt("display_scale_tenths", 14).commit()
        assertEquals(10, app.loadDisplayScaleTenths())
    }

    @Test
    fun rotationTrialOverridesTheSavedChoiceUntilItEnds() {
        // A set-up Activity gives ScreenRotation a window whose requestedOrientation it can
        // change.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // apply returns false with no trial and the default saved choice, and true once a trial
        // forces one of the forcedValues.
        assertFalse(ScreenRotation.apply(activity))
        ScreenRotation.trial = ScreenRotation.Choice.R180
        assertTrue(ScreenRotation.apply(activity))
        assertTrue(activity.requestedOrientation in ScreenRotation.forcedValues)
        ScreenRotation.trial = null
        assertFalse(ScreenRotation.apply(activity))
        // Ending the trial left the saved choice at AUTO, so setting trial did not store it.
        assertEquals(ScreenRotation.Choice.AUTO, ScreenRotation.saved(activity))
    }

    @Test
    fun qrCodeOfTheWifiCardReadsBack() {
        val text = "WIFI:T:WPA;S:Car\\;Up;P:12345678;;"
        val matrix = encode(text, QrMatrix.Ec.M)
        // Four blank modules around, two pixels a module.
        val side = (matrix.size + 8) * 2
        val pixels = IntArray(side * side) { i ->
            val x = i % side / 2 - 4
            val y = i / side / 2 - 4
            // Dark modules are opaque black 0xFF000000, and -1 is opaque white in ARGB.
            if (x in 0 until matrix.size && y in 0 until matrix.size && matrix[x, y]) 0xFF000000.toInt() else -1
        }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels))))
        // The text must come back exactly, including the backslash that escapes the semicolon in
        // the network name.
        assertEquals(text, read.text)
    }
}
