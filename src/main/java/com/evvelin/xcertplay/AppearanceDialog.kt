package com.evvelin.xcertplay

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log

/**
 * An [AlertDialog.Builder] that brings its owning activity forward before showing, holds a home
 * dialog back while CarPlay covers the home screen, and gives the dialog's buttons a minimum height.
 */
internal class AppearanceDialog(private val context: Context, theme: Int) : AlertDialog.Builder(context, theme) {
    private var dismissListener: DialogInterface.OnDismissListener? = null
    /**
     * This is also set in show()'s deferred path, so the create() made there does not bring the
     * covered activity forward.
     */
    private var broughtForward = false

    /**
     * The listener is held rather than passed to super, so create() can run it after the host's
     * reconcile. Returning this builder keeps call chains working.
     */
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): AlertDialog.Builder = apply {
        dismissListener = listener
    }

    override fun show(): AlertDialog {
        owner()?.takeIf { it is DiPlayActivity && it.carPlayCoversHome() }?.let { activity ->
            broughtForward = true
            val dialog = create()
            val beat = { dialog.show(); Appearance.followAppDirection(dialog) }
            if ((activity as DiPlayActivity).carPlayCoversHome()) {
                Log.i("xcertplay-boot", "a home dialog waits until Free Auto's home is back (CarPlay in front)")
                // The dialog is created now but shown only when afterHomeIsBack runs. The caller
                // gets it back unshown.
                activity.afterHomeIsBack.add(beat)
            } else {
                beat()
            }
            return dialog
        }
        bringOwnerForward()
        // AlertDialog.Builder.show() goes through the overridden create(), so the dismiss and show
        // listeners are in place.
        return super.show().also(Appearance::followAppDirection)
    }

    override fun create(): AlertDialog {
        val dialog = super.create()
        // The dismiss listener is kept here so it can run together with the host's own cleanup.
        val carPlay = owner() as? CarPlayHostActivity
        val listener = dismissListener
        // The dialog's listener is replaced only when there is a host or a user listener to run.
        if (carPlay != null || listener != null) dialog.setOnDismissListener {
            // The host's reconcile runs before the caller's listener.
            carPlay?.dismissalReconcile("AlertDialog")
            listener?.onDismiss(it)
        }
        bringOwnerForward()
        // getButton returns null until the dialog is shown, so the minimum height is applied in
        // the show listener.
        dialog.setOnShowListener {
            // 56 dp at density 2.0 is 112 px.
            val floor = (ROW_FLOOR_DP * dialog.context.resources.displayMetrics.density).toInt()
            listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                .mapNotNull { dialog.getButton(it) }
                .forEach { button -> button.minHeight = floor; button.minimumHeight = floor }
        }
        return dialog
    }

    private fun bringOwnerForward() {
        if (broughtForward) return
        broughtForward = true
        // DiPlay's activity is not brought forward while CarPlay covers its home.
        when (val activity = owner()) {
            is DiPlayActivity -> if (!activity.carPlayCoversHome()) activity.bringToFrontForDialog("AlertDialog")
            is CarPlayHostActivity -> activity.bringForwardForDialog("AlertDialog")
        }
    }

    /**
     * A finishing activity counts as no owner, so nothing is brought forward or deferred for it.
     */
    private fun owner(): Activity? = (context as? Activity)?.takeUnless { it.isFinishing }

    private companion object {
        /** Minimum height of the dialog's buttons, in dp. */
        const val ROW_FLOOR_DP = 56
    }
}
