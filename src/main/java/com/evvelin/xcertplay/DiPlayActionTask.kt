/*
 * Runs one deferred action against its DiPlayActivity, with the branch chosen by an integer kind.
 * Most branches first check that the activity is neither finishing nor destroyed, because the
 * runnable may run after the activity has gone. Kind 3 takes a wheel flash result from
 * QrBitmap.pendingFlash, shows it in settings and clears it again after a delay.
 */
package com.evvelin.xcertplay

import android.graphics.Rect
import android.util.Log
import android.widget.Toast
import com.carup.car.R
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.network.LegacySoftApManager
import com.evvelin.xcertplay.network.NetworkAdbPersistence
import com.evvelin.xcertplay.network.RootShell
import com.evvelin.xcertplay.usbbt.UsbBtSession

/** Runnables posted by the activity; [kind] picks the action. */
internal class DiPlayActionTask(
    private val target: DiPlayActivity,
    private val kind: Int
) : Runnable {
    /**
     * Kinds 0 to 9 each have their own branch; any other value, including a negative one, opens
     * projection.
     */
    override fun run() {
        when (kind) {
            0 -> { if (!target.isFinishing && !target.isDestroyedCompat()) target.connect(true, true) }
            1 -> {
                // Only clear when a network ADB port is persisted at all.
                val port = NetworkAdbPersistence.systemProperty("persist.adb.tcp.port")?.trim()?.takeIf { it.isNotEmpty() }
                if (port != null) {
                    // Root availability and three alternatives (su clear, ADB clear, Skipped) are
                    // passed in; the returned pair of route and result is only logged.
                    val (route, result) = NetworkAdbPersistence.viaSuThenAdb(
                        RootShell.available(),
                        { NetworkAdbPersistence.clearWithSu() },
                        { NetworkAdbPersistence.clearWithAdb(target) },
                        { NetworkAdbPersistence.Result.Skipped }
                    )
                    Log.i("xcertplay-netadb", "network ADB persistence clear via $route: $result")
                }
            }
            2 -> { if (!target.isFinishing && !target.isDestroyedCompat()) target.render() }
            3 -> {
                val pendingFlash = QrBitmap.pendingFlash
                // Nulling the shared slot right after reading it means a repeat run does nothing
                // until a new result is stored.
                QrBitmap.pendingFlash = null
                if (pendingFlash != null) {
                    target.wheelFlash = pendingFlash
                    if (target.page != "settings") target.go("settings")
                    // A missing wheel tab index such as -1 is raised to 0, the first tab.
                    if (target.carLayout()) target.settingsTab = target.wheelTabIndex().coerceAtLeast(0)
                    target.render()
                    val updated = pendingFlash.updated
                    Toast.makeText(
                        target,
                        if (updated > 0) target.getString(R.string.wheel5_done_n, updated)
                        else target.getString(R.string.wheel5_done_none),
                        Toast.LENGTH_SHORT
                    ).show()
                    target.wheelFlashRow?.let { row -> row.post { row.requestFocus() } }
                    // Drop the flash result again after a while unless a newer one replaced it.
                    target.handler.postDelayed({
                        // The identity check leaves alone a newer flash stored in the meantime,
                        // which has its own 2500L timer.
                        if (target.wheelFlash === pendingFlash) {
                            target.wheelFlash = null
                            target.render()
                        }
                    }, 2500L)
                }
            }
            4 -> { if (!target.isFinishing) QrBitmap.maybeOffer(target, UsbBtSession.dongle(target)) }
            5 -> target.connect(true, false)
            // Any Throwable from starting the recorder is swallowed, so it cannot escape run.
            6 -> { try { LogcatRecorder.start(target) } catch (e: Throwable) {} }
            7 -> target.stepsFocus?.let { it.requestRectangleOnScreen(Rect(0, 0, it.width, it.height), true) }
            8 -> { if (!target.isFinishing && !target.isDestroyedCompat()) target.choosePhone() }
            9 -> {
                val applicationContext = target.applicationContext
                val on = LegacySoftApManager.switchOnSystemHotspot(applicationContext, 20000L)
                // The hotspot result reaches onSystemHotspotSwitched on the UI thread.
                target.runOnUiThread { target.onSystemHotspotSwitched(on) }
            }
            else -> { if (!target.isFinishing && !target.isDestroyedCompat()) target.openProjection(true) }
        }
    }
}
