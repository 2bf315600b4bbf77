/*
 * A Runnable that counts down once a second while the rotation confirmation dialog is showing. The
 * dialog and the seconds left are held in Ref objects, so the dialog can be assigned after this
 * tick is created. Each run decrements the counter and shows the new value, then posts itself
 * again. When the counter reaches zero, it ends the trial with false and closes the dialog.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import com.carup.car.R
import com.evvelin.xcertplay.ScreenRotation.Choice
import kotlin.UninitializedPropertyAccessException
import kotlin.jvm.internal.Ref

internal class RotationTick(
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val left: Ref.IntRef,
    private val activity: DiPlayActivity,
    private val choice: Choice,
    private val previous: Choice,
) : Runnable {
    // The dialog is a lateinit in the caller; reading it before assignment fails the same way
    private fun shownDialog(): AlertDialog =
        dialog.element ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")

    override fun run() {
        // A dismissed dialog stops the chain, because this run posts nothing further.
        if (!shownDialog().isShowing) return
        left.element -= 1
        // For example, when left is 1, this run drops it to 0 and ends the trial.
        if (left.element <= 0) { activity.endRotationTrial(choice, previous, false); shownDialog().dismiss(); return }
        shownDialog().setMessage(activity.getString(R.string.screen_rotation_keep_countdown, left.element))
        activity.handler.postDelayed(this, 1000L)
    }
}
