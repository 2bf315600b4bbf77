package com.evvelin.xcertplay

import android.content.DialogInterface
import com.carup.car.R

/** On cancel, tells the user that the setting applies from the next connection. */
class DiPlayActivityCancelListener(private val activity: DiPlayActivity) :
    DialogInterface.OnCancelListener {
    /**
     * Runs only when the dialog is cancelled, not on every dismissal.
     */
    override fun onCancel(di: DialogInterface) {
        activity.toast(R.string.setting_applies_next_connection)
    }
}
