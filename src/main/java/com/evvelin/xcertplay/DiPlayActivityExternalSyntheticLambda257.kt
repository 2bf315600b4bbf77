/*
 * Dialog click handler that logs the target mode and switches the running session to wireless or
 * wired by calling connect with the captured flag and false, whichever button was pressed.
 */
package com.evvelin.xcertplay

import android.content.DialogInterface
import android.util.Log

@Suppress("FunctionName")
class DiPlayActivityExternalSyntheticLambda257(
    val wireless: Boolean,
    val activity: DiPlayActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Log.i("xcertplay-boot", "switching the running session to " + if (wireless) "wireless" else "wired")
        activity.connect(wireless, false)
    }
}
