package com.evvelin.xcertplay

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.carup.car.R
import com.evvelin.xcertplay.usbbt.BdAddr
import com.evvelin.xcertplay.usbbt.UsbBtHost.PairingRequest

import java.lang.ref.WeakReference

/**
 * Confirmation dialog for a USB-BT pairing code.
 *
 * It is shown on the app's own host activity (DiPlayActivity /
 * CarPlayHostActivity), tracked through ActivityLifecycleCallbacks, and the
 * user's answer is passed once to PairingRequest.answer.
 */
object UsbBtPairingPrompt : Application.ActivityLifecycleCallbacks {

    @JvmField var app: Application? = null
    var dialog: AlertDialog? = null
    var shownOn: WeakReference<Activity>? = null
    var resumed: WeakReference<Activity>? = null
    var pending: PairingRequest? = null

    // bumped on every close()
    var generation: Int = 0
    val main = Handler(Looper.getMainLooper())

    /** Resolves the pending request with [answer] (null resolves nothing) and
     * tears the dialog down. */
    fun close(answer: Boolean?) {
        // Pending is cleared before dismissing or answering, so show() or a dismiss callback that
        // runs meanwhile finds no request and cannot answer it a second time.
        val p = pending
        pending = null
        generation++ // bumps on every resolution
        dialog?.let {
            try {
                // Errors from dismiss are swallowed so the fields below are still cleared.
                if (it.isShowing) it.dismiss()
            } catch (ignored: Throwable) {
            }
        }
        dialog = null
        shownOn = null
        // Resolve-once: only a real answer/decline reaches the request.
        if (p != null && answer != null) p.answer(answer)
    }

    /**
     * Takes a new pairing question: an older one still open is refused, the new one is shown on
     * the resumed host activity when it can take it (else on the next resume), and refused after
     * [ANSWER_TIMEOUT_MS] without an answer.
     */
    fun show(req: PairingRequest) {
        if (pending != null && pending !== req) close(false)
        pending = req
        main.postDelayed(DiPlayDelayedTask(generation, req), ANSWER_TIMEOUT_MS)
        val activity = resumed?.get() ?: return
        if (usable(activity)) show(activity)
    }

    /** The pairing with [mac] ended on the Bluetooth side: its question closes unanswered. */
    fun dismiss(mac: BdAddr) {
        if (pending?.address == mac) close(null)
    }

    /** Time the person has to answer before the question is refused. */
    const val ANSWER_TIMEOUT_MS = 30_000L

    fun usable(a: Activity): Boolean {
        if (a.isFinishing) return false
        // no overlay on DiPlayActivity while CarPlay covers its home view
        return (a is DiPlayActivity && !a.carPlayCoversHome()) || a is CarPlayHostActivity
    }

    /**
     * Builds the prompt for the pending request on this activity and does nothing without one. It
     * replaces a dialog that is showing on any other activity.
     */
    fun show(activity: Activity) {
        val p = pending ?: return
        // The same activity already shows it: keep that dialog instead of rebuilding it.
        if (dialog?.isShowing == true && shownOn?.get() === activity) return
        dialog?.let { old ->
            try {
                // Detaching the listener first keeps the old dialog's dismiss callback from
                // running while the new one is built.
                old.setOnDismissListener(null)
                old.dismiss()
            } catch (ignored: Throwable) {
            }
        }
        val d = activity.resources.displayMetrics.density
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * d).toInt(), (8 * d).toInt(), (24 * d).toInt(), (4 * d).toInt())
        }
        val number = TextView(activity).apply {
            // Left-to-right isolate: the digits keep their order even in an
            // RTL layout
            text = "\u2066${p.numberText}\u2069"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f)
            typeface = Typeface.create("monospace", Typeface.BOLD)
            setTextColor(Glass.current.text)
            gravity = Gravity.CENTER
            // Screen readers get the bare digits, without the isolate marks.
            contentDescription = p.numberText
        }
        layout.addView(number)
        val body = TextView(activity).apply {
            text = activity.getString(R.string.bt273_pair_body)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTextColor(Glass.current.muted)
            gravity = Gravity.CENTER
            setPadding(0, (6 * d).toInt(), 0, 0)
        }
        layout.addView(body)
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, (18 * d).toInt(), 0, 0)
        }
        val deny = carButton(activity, d, activity.getString(R.string.bt273_deny), false) {
            close(false)
        }
        row.addView(deny, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val accept = carButton(activity, d, activity.getString(R.string.bt273_pair_accept), true) {
            close(true)
        }
        row.addView(
            accept,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMarginStartCompat((12 * d).toInt())
            }
        )
        layout.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // With cancel and outside-touch turned off, only Deny or Accept can resolve the request.
        val dlg = Appearance.dialog(activity)
            .setTitle(activity.getString(R.string.bt273_pair_title))
            .setView(ScrollView(activity).apply { addView(layout) })
            .setCancelable(false)
            .create()
        dlg.setCanceledOnTouchOutside(false)
        dialog = dlg
        shownOn = WeakReference(activity)
        // The window is sized after show(), once it exists.
        dlg.show()
        // at most 92% of the screen width, capped at 560dp
        val screenW = activity.resources.displayMetrics.widthPixels
        // Example: 1080 px wide at density 2 gives min(993, 1120), so 993 px.
        dlg.window?.setLayout(minOf((screenW * 0.92f).toInt(), (560 * d).toInt()), ViewGroup.LayoutParams.WRAP_CONTENT)
        Appearance.followAppDirection(dlg)
    }

    // PRIMARY fill on Accept, CONTROL panel on Deny
    private fun carButton(
        activity: Activity,
        d: Float,
        label: String,
        accept: Boolean,
        onClick: () -> kotlin.Unit,
    ): Button {
        val b = Button(activity).apply {
            text = label
            isAllCaps = false
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(if (accept) Glass.ON_PRIMARY else Glass.current.text)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setBackgroundCompat(
                rippleCompat(
                    ColorStateList.valueOf(Glass.current.ripple),
                    Glass.panel(activity, if (accept) Glass.Kind.PRIMARY else Glass.Kind.CONTROL, 22f),
                    null
                )
            )
            setPadding((24 * d).toInt(), (10 * d).toInt(), (24 * d).toInt(), (10 * d).toInt())
            minHeight = (56 * d).toInt()
            // The TextView and the View keep separate minimum heights, so both are set to hold
            // 56dp.
            minimumHeight = (56 * d).toInt()
            // With no minimum width, the two weight-1 buttons split the row by weight alone.
            minWidth = 0
            minimumWidth = 0
            clearStateListAnimatorCompat()
            setOnClickListener { onClick() }
        }
        return b
    }

    override fun onActivityResumed(activity: Activity) {
        // only the app's own host activities can show the prompt
        if (activity !is DiPlayActivity && activity !is CarPlayHostActivity) return
        resumed = WeakReference(activity)
        if (pending != null && usable(activity)) {
            val d = dialog
            // A showing dialog is kept only when this activity is its host. Otherwise it is
            // rebuilt here.
            if (d?.isShowing == true && shownOn?.get() === activity) return
            show(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Only the tracked activity clears the reference, so pausing an older activity cannot
        // erase a newer resume.
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityDestroyed(activity: Activity) {
        // the host died; drop our dead window but KEEP pending so the next
        // resume re-materializes the pairing
        if (shownOn?.get() === activity) {
            dialog = null
            shownOn = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
