/*
 * After the dialog is shown and its buttons exist, it replaces the positive button's click
 * listener with DiPlayActivityLambda269, so clicks no longer dismiss the dialog automatically.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView

internal class DiPlayActivityLambda197(private val dialog: AlertDialog, private val it: TextView, private val activity: DiPlayActivity) : DialogInterface.OnShowListener {
    override fun onShow(shown: DialogInterface?) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(DiPlayActivityLambda269(dialog, it, activity))
    }
}
