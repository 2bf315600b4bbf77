/*
 * Dialog button handler that picks its action by classId. classIds 0 and 1 end a screen-rotation
 * trial with different final flags, and any other value forgets a USB Bluetooth device, shows a
 * toast and re-renders the settings.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import com.carup.car.R
import com.evvelin.xcertplay.usbbt.BdAddr
import com.evvelin.xcertplay.usbbt.usbBluetoothAttach

@Suppress("FunctionName")
class DiPlayActivityExternalSyntheticLambda254(
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val classId: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, i1: Int) {
        when (classId) {
            //  ROTATE
            0 -> {
                val activity = arg0 as DiPlayActivity
                val restore = arg1 as RotationTick
                val choice = arg2 as ScreenRotation.Choice
                val persistedChoice = arg3 as ScreenRotation.Choice
                // Removing the pending restore tick first keeps it from firing after the trial has
                // already been ended here.
                activity.handler.removeCallbacks(restore)
                // Passing true here and false in branch 1 is the only difference between the two
                // rotation buttons.
                activity.endRotationTrial(choice, persistedChoice, true)
            }
            1 -> {
                val activity = arg0 as DiPlayActivity
                val restore = arg1 as RotationTick
                val choice = arg2 as ScreenRotation.Choice
                val persistedChoice = arg3 as ScreenRotation.Choice
                activity.handler.removeCallbacks(restore)
                activity.endRotationTrial(choice, persistedChoice, false)
            }
            else -> {
                val addr = arg0 as BdAddr
                val settings = arg1 as DiPlayActivitySettingsKit
                val context = arg2 as Activity
                val didContext = arg3 as Context

                // Clears the failed mark for this address before the forget is handed off.
                ExternalBluetoothSettingsPage.failed.remove(addr)
                val outer = context.getString(R.string.bt273_unpaired)
                settings.outer.toast(outer)
                // The block calls forgetDevice and then userBonds on one attach object. render()
                // below is called after handing the block over, without using any result from it.
                ExternalBluetoothSettingsPage.background("settings-usb-bt-forget") {
                    didContext.usbBluetoothAttach().let { a ->
                        a.forgetDevice(addr)
                        a.userBonds()
                    }
                }
                settings.render()
            }
        }
    }
}
