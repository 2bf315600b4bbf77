package com.evvelin.xcertplay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.carup.car.R
import com.evvelin.xcertplay.update.MiniJson
import com.evvelin.xcertplay.usbbt.BdAddr
import com.evvelin.xcertplay.usbbt.Phase
import com.evvelin.xcertplay.usbbt.UsbBtOpenRecovery
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import java.lang.ref.WeakReference

/**
 * Settings page for the USB Bluetooth receiver: gates, receiver start/restart and the
 * connect/disconnect actions for paired devices.
 */
object ExternalBluetoothSettingsPage {

    /** Address with an in-flight connect. */
    var busy: BdAddr? = null
    var draftName: String? = null
    /** Last rejected action; explicitly cleared by the next action attempt. */
    @JvmField var failure: MiniJson.Parser? = null
    var lastKey: String? = null
    var listening = false
    var nameField: WeakReference<*>? = null
    @JvmField var receiverFailure: String? = null
    @JvmField var restartTried = false
    var revealed: MiniJson.Parser? = null
    /** In-place refresh of the paired-device table. */
    var shown: WeakReference<DiPlayActivitySettingsKit>? = null
    @JvmField var starting = false
    var unpairDialog: WeakReference<*>? = null
    val failed = HashMap<BdAddr, String?>()

    /**
     * Daemon thread, so pending work never keeps the process alive; the result is discarded and
     * nothing here catches its exceptions.
     */
    @JvmStatic fun background(name: String, function: () -> Any?) {
        val thread = Thread(Runnable { function() }, name)
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Returns an error code when the receiver can't be used (no dongle, no USB permission,
     * switched off), else null.
     */
    @JvmStatic fun gate(context: Context): String? {
        // Checks run in a fixed order: no dongle, then no permission, then switched off. The first
        // failing check is the code returned.
        val manager = ChoiceDialog.dongle(context)
            ?: return "BT-01-NODONGLE"
        if (!manager.ok) return "BT-03-NOPERM"
        if (!UsbBtSettings.enabled(context)) return "BT-02-OFF"
        return null
    }

    /**
     * Records the outcome of a receiver start. Self-test and kernel failures mean the receiver
     * didn't answer and are kept for the recovery action; other errors become the page failure.
     */
    fun noteStart(messageId: Int, error: String?) {
        // A successful start resets recovery, so the next no-answer failure offers a restart again
        // instead of a replug.
        if (error == null) {
            receiverFailure = null
            restartTried = false
            return
        }
        // Only these two codes feed the recovery button. Any other error leaves receiverFailure
        // and restartTried as they were.
        if (error != "BT-06-SELFTEST" && error != "BT-07-KERNEL") {
            failure = MiniJson.Parser(messageId, error)
            return
        }
        receiverFailure = error
        val statusError = UsbBtSession.lastStatus?.error ?: "-"
        // Logs the action the recovery button will offer next, worked out the same way
        // receiverAction does.
        val action = if (restartTried) UsbBtOpenRecovery.Action.REPLUG else UsbBtOpenRecovery.Action.RESTART
        Log.i("xcertplay-boot", "usb bt receiver: no answer ($error, $statusError); next action=$action")
    }

    fun onMain(function: () -> Any?) {
        Handler(Looper.getMainLooper()).post { function() }
    }

    /** Label and handler of the recovery button: restart first, ask for a replug after that. */
    fun receiverAction(kit: DiPlayActivitySettingsKit): Pair<String, () -> Unit> {
        val context: Context = kit.activity
        val action = if (restartTried) UsbBtOpenRecovery.Action.REPLUG else UsbBtOpenRecovery.Action.RESTART
        return when (action) {
            UsbBtOpenRecovery.Action.RESTART -> {
                val string = context.getString(R.string.bt273_restart)
                Pair<String, () -> Unit>(string, { restart(kit) })
            }
            UsbBtOpenRecovery.Action.REPLUG -> {
                val string = context.getString(R.string.bt283_replug)
                Pair<String, () -> Unit>(string, { restart(kit) })
            }
        }
    }

    fun redraw() {
        // Skipped when the page was never shown, has been collected, or is no longer alive.
        shown?.get()?.takeIf { it.alive() }?.render()
    }

    fun restart(kit: DiPlayActivitySettingsKit) {
        val applicationContext = kit.activity.applicationContext
        val error = gate(applicationContext)
        if (error != null) {
            failure = MiniJson.Parser(R.string.bt273_fail_open, error)
            kit.render()
            return
        }
        // Marks that a restart has been tried when it follows a no-answer failure or a session
        // that ended FAILED, so another failure asks for a replug.
        if (receiverFailure == null) {
            if (UsbBtSession.lastStatus?.phase == Phase.FAILED) {
                restartTried = true
            }
        } else {
            restartTried = true
        }
        // Cleared before rendering, so the error and the recovery button disappear while the
        // restart runs.
        receiverFailure = null
        failure = null
        kit.render()
        background("settings-usb-bt-restart") {
            // Stopped first so startAndWait opens a new session rather than finding the old one
            // running.
            UsbBtSession.stop()
            val result = ChoiceDialog.startAndWait(applicationContext)
            onMain(ExternalBluetoothStringAction(result, 2))
        }
    }

    @JvmStatic fun switchOn(kit: DiPlayActivitySettingsKit) {
        val applicationContext = kit.activity.applicationContext
        UsbBtSettings.setEnabled(applicationContext, true)
        failure = null
        val activity = kit.activity
        val string = activity.getString(R.string.hs273_done_on)
        // The toast is shown even when the gate then fails.
        activity.toast(string)
        val error = gate(applicationContext)
        if (error != null) {
            failure = MiniJson.Parser(R.string.bt273_fail_open, error)
        }
        kit.render()
        // The starting flag stops a second start thread if this is tapped again before the first
        // finishes. The kind 1 result clears it on the main thread.
        if (error == null && !starting && !UsbBtSession.isRunning()) {
            starting = true
            background("settings-usb-bt-on") {
                val result = ChoiceDialog.startAndWait(applicationContext)
                onMain(ExternalBluetoothStringAction(result, 1))
            }
        }
    }
}
