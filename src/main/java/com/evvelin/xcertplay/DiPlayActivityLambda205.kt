/*
 * Result of the iPhone switch dialog: it always dismisses the dialog. Unless the current phone is
 * kept, it saves the chosen device's address and name as the phone to use, shows a toast,
 * re-renders and reconnects.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.util.Log
import com.carup.car.R

internal class DiPlayActivityLambda205(private val dialog: kotlin.jvm.internal.Ref.ObjectRef<*>, private val keepCurrent: Boolean, private val activity: DiPlayActivity, private val device: BluetoothDevice, private val displayName: String) : () -> Unit {
    override fun invoke() {
        (dialog.element as AlertDialog).dismiss()
        if (!keepCurrent) {
            val address = device.address
            activity.getSharedPreferences("diplay", 0).edit().putString("phone_address", address).putString("phone_name", displayName).apply()
            Log.i("xcertplay-boot", "switch iPhone: connecting another paired iPhone (session ${CarPlayBackgroundSession.hasSession()})")
            activity.toast(activity.getString(R.string.switching_iphone, displayName))
            activity.render1()
            activity.connect(true, false)
        }
    }
}
