package com.evvelin.xcertplay

import android.app.AlertDialog
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.SeekBar
import android.widget.TextView
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** What the settings rows' handlers call on the real activity: the chosen phone, the rotation trial, resolution, link and music buffer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsMembersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun airplay() = app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
    private fun diplay() = app.getSharedPreferences("diplay", Context.MODE_PRIVATE)
    private fun open() = Robolectric.buildActivity(DiPlayActivity::class.java, Intent(app, DiPlayActivity::class.java).putExtra("page", "settings"))
        .setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After fun endTrial() { ScreenRotation.trial = null }

    @Test
    fun iphoneBondedWhileWaitingBecomesThePhone() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val a = open()
        BondWatch.ensure(a)
        val phone = adapter.getRemoteDevice("00:11:22:33:44:09")
        shadowOf(phone).setName("iPhone")
        a.pendingWireless = true
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING))
        idle()
        assertEquals(phone.address, diplay().getString("phone_address", null))
        assertEquals("iPhone", diplay().getString("phone_name", null))
        assertFalse(a.pendingWireless)
    }

    @Test
    fun rotationTrialIsRevertedOrKept() {
        val a = open()
        ScreenRotation.trial = ScreenRotation.Choice.R90
        a.endRotationTrial(ScreenRotation.Choice.R90, ScreenRotation.Choice.AUTO, false)
        assertNull(ScreenRotation.trial)
        assertEquals(ScreenRotation.Choice.AUTO, ScreenRotation.saved(a))
        a.endRotationTrial(ScreenRotation.Choice.R90, ScreenRotation.Choice.AUTO, true)
        assertEquals(ScreenRotation.Choice.R90, ScreenRotation.saved(a))
    }

    @Test
    fun resolutionIsSavedOnceTheDragEnds() {
        val a = open()
        val caption = TextView(a)
        val bar = SeekBar(a).apply { max = 4 }
        val listener = ResolutionScaleListener(caption, a)
        listener.onProgressChanged(bar, 2, true)
        assertEquals(8, airplay().getInt("display_scale_tenths", 0))
        assertEquals("80%", caption.text.toString())
        listener.onStartTrackingTouch(bar)
        bar.progress = 3
        listener.onProgressChanged(bar, 3, true)
        assertEquals(8, airplay().getInt("display_scale_tenths", 0))
        listener.onStopTrackingTouch(bar)
        assertEquals(9, airplay().getInt("display_scale_tenths", 0))
    }

    @Test
    fun chosenLinkTurnsAutomaticOffAndMusicBufferAutoRemovesTheValue() {
        val a = open()
        a.chooseWifiLink(WirelessHotspotMode.EXTERNAL_WIFI)
        assertEquals("EXTERNAL_WIFI", airplay().getString("wireless_hotspot_mode", null))
        assertFalse(airplay().getBoolean("wireless_hotspot_auto_select", true))

        airplay().edit().putInt("media_buffer_ms", 500).commit()
        a.chooseMusicBuffer()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.window!!.decorView.findViewWithTag<android.view.ViewGroup>("choice-list")
        list.getChildAt(0).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(airplay().contains("media_buffer_ms"))
    }
}
