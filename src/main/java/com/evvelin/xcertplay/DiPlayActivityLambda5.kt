package com.evvelin.xcertplay

import android.content.DialogInterface

/**
 * Dialog button actions of the main activity, selected by [kind]: 16 saves the diagnostic report
 * to the export folder, 17 shows it on screen. (The other kinds, 12, 13, 18 and 19, belong to the
 * update, wheel-key and wireless dialogs and come with them.)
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
            else -> throw IllegalArgumentException("DiPlayActivityLambda5 kind $kind")
        }
    }
}
