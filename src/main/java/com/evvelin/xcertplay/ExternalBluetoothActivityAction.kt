/*
 * Runs one receiver settings action, chosen by kind. Kinds 0 and 1 are identical: they bring a
 * DiPlayActivity forward, request USB permission for an attached dongle and show a one-time hint.
 * Any other kind resets the name draft to the stored name, clears the page failure and re-renders.
 */
package com.evvelin.xcertplay

import android.app.Activity
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings

class ExternalBluetoothActivityAction(
    private val activity: Activity,
    private val kit: DiPlayActivitySettingsKit,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                (activity as? DiPlayActivity)?.bringToFrontForDialog("USB permission for the Bluetooth receiver")
                // No request is made when no dongle is attached, and runCatching swallows any
                // exception from the request, so the hint on the next line is still shown.
                UsbBtSession.attachedDongle(activity)?.let { runCatching { UsbBtSession.requestPermission(activity, it) } }
                kit.activity.showDongleDefaultHintOnce()
            }
            1 -> {
                (activity as? DiPlayActivity)?.bringToFrontForDialog("USB permission for the Bluetooth receiver")
                UsbBtSession.attachedDongle(activity)?.let { runCatching { UsbBtSession.requestPermission(activity, it) } }
                kit.activity.showDongleDefaultHintOnce()
            }
            else -> {
                ExternalBluetoothSettingsPage.draftName = UsbBtSettings.name(activity)
                ExternalBluetoothSettingsPage.failure = null
                kit.render()
            }
        }
    }
}
