package com.evvelin.xcertplay

import android.content.DialogInterface

/**
 * Dialog button actions of the main activity, selected by [kind]: 16 saves the diagnostic report
 * to the export folder, 17 shows it on screen; 13 clears the learned wheel keys, 18 pairs through
 * the USB Bluetooth receiver, 19 resets the CarPlay Wi-Fi (Wi-Fi Direct group); 12 stops CarPlay
 * and installs the staged update.
 */
class DiPlayActivityLambda5(private val activity: DiPlayActivity, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            16 -> {
                // The report name is fixed before the export starts and handed to its callback.
                val fileName = DiPlayActivity.reportFileName()
                activity.runDiagnosticExport("renbedor-diag-usb", DiPlayActivityLambda108(fileName, 1, activity), DiPlayActivityLambda10(activity, 23))
            }
            17 -> activity.runDiagnosticExport("renbedor-diag-view", DiPlayActivityLambda10(activity, 19), DiPlayActivityLambda10(activity, 20))
            13 -> {
                QrBitmap.save(activity, emptyMap<com.evvelin.xcertplay.airplay.WheelAction, Int>())
                com.evvelin.xcertplay.airplay.SteeringWheelKeys.install(emptyMap<com.evvelin.xcertplay.airplay.WheelAction, Int>())
                activity.render()
            }
            18 -> activity.pairOverDongle("wireless help")
            19 -> DiPlayActivityLambda46(activity, 0).invoke()
            12 -> CarPlayBackgroundSession.stop { DiPlayActivityLambda46(activity, 17).invoke() }
            else -> throw IllegalArgumentException("DiPlayActivityLambda5 kind $kind")
        }
    }
}
