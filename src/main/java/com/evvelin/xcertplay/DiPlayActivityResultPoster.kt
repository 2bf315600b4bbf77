/*
 * Two unrelated jobs share one Runnable: every argument is kept in an untyped slot, and classId
 * picks the job. The first public constructor carries a finished update download and simply runs
 * DiPlayActivityDownloadResult with the same values. The second carries a hotspot settings
 * request. It applies the change through SunTimes.apply, logs the outcome, saves the manual
 * hotspot settings after a successful save and posts UsbDefaultOfferTask to the main looper.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView

import com.carup.car.R
import com.evvelin.xcertplay.network.SystemHotspotControl
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import com.evvelin.xcertplay.update.UpdateChecker
import com.evvelin.xcertplay.compat.isDestroyedCompat

import java.io.File

class DiPlayActivityResultPoster private constructor(
    private val activity: Any?,
    private val dialog: Any?,
    private val error: String?,
    private val available: Any?,
    private val file: Any?,
    private val view: Any?,
    private val flag: Boolean,
    private val classId: Int
) : Runnable {

    constructor(
        activity: DiPlayActivity,
        dialog: AlertDialog,
        error: String?,
        available: UpdateChecker.Outcome.Available,
        file: File,
        view: TextView,
        flag: Boolean
    ) : this(activity, dialog, error, available, file, view, flag, 0)
    /**
     * Slots are reused by position: kind goes in activity, context in dialog, ssid in error,
     * passphrase in available, op in file, option in view and root in flag. run must cast them
     * back in the same order.
     */
    constructor(
        kind: HotspotSettingsPage.Kind,
        root: Boolean,
        context: Context,
        ssid: String,
        passphrase: String,
        op: SystemHotspotControl.Op,
        option: Boolean?
    ) : this(kind, context, ssid, passphrase, op, option, root, 1)

    override fun run() {
        when (classId) {
            0 -> {
                // The download result runs synchronously on whatever thread calls this Runnable.
                DiPlayActivityDownloadResult(activity as DiPlayActivity, dialog as AlertDialog, error, available as UpdateChecker.Outcome.Available, file as File, view as TextView, flag).run()
            }

            else -> {
                val kind = activity as HotspotSettingsPage.Kind
                val root = flag
                val context = dialog as Context
                val ssid = error as String
                val passphrase = available as String
                val op = file as SystemHotspotControl.Op
                val option = view as Boolean?
                val outcome = runCatching {
                    SunTimes.apply(
                        context,
                        op,
                        ssid,
                        passphrase,
                        option,
                        root
                    )
                }.getOrDefault(SystemHotspotControl.Outcome.DENIED)
                Log.i("xcertplay-boot", "settings hotspot ${kind.name} root=$root -> ${outcome.name}")
                // Settings are stored only when the change succeeded and kind is SAVE; an empty
                // passphrase is saved as OPEN and any other as WPA2.
                if (outcome == SystemHotspotControl.Outcome.DONE && kind == HotspotSettingsPage.Kind.SAVE) {
                    AirPlayPersistence.saveManualHotspotSsid(context, ssid)
                    AirPlayPersistence.saveManualHotspotPassphrase(context, passphrase)
                    AirPlayPersistence.saveManualHotspotSecurity(
                        context,
                        if (passphrase.isEmpty()) ManualHotspotSecurity.OPEN else ManualHotspotSecurity.WPA2
                    )
                }
                // The follow-up is posted to the main looper, so it runs on the UI thread even
                // when this job ran on another thread.
                Handler(Looper.getMainLooper()).post(
                    UsbDefaultOfferTask(
                        outcome,
                        kind,
                        root,
                        ssid
                    )
                )
            }
        }
    }
}
