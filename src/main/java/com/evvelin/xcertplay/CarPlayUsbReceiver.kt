/*
 * Handles two kinds of broadcast, chosen by classId. With 0 it tracks Apple devices arriving on
 * and leaving USB: each event first updates the activity's shared usbPresence record, then decides
 * what wired CarPlay should do. On attach the event becomes a Change kind and then one resume
 * action, which may restart, show a problem or do nothing. On detach it records how long the
 * iPhone stayed and flags one that left almost at once. Any other classId reacts to system hotspot
 * state changes by rescheduling the activity's hotspotOffResume runnable.
 */
package com.evvelin.xcertplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.util.Log
import com.evvelin.xcertplay.orchestration.ConnectionError
import com.evvelin.xcertplay.orchestration.SetupProblem
import com.evvelin.xcertplay.orchestration.UsbPresenceTracker
import com.evvelin.xcertplay.orchestration.WiredAutoResume

class CarPlayUsbReceiver(
    private val activity: CarPlayHostActivity,
    private val classId: Int,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (classId) {
            0 -> {
                // A broadcast without a device extra is dropped.
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                if (device.vendorId != 0x05AC) return // Apple devices only
                val now = SystemClock.elapsedRealtime()
                val presence = activity.usbPresence
                when (intent.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        // A new attach clears an earlier "dropped at once" problem, so that the
                        // next detach can judge it again.
                        if (activity.setupProblem == SetupProblem.IPHONE_DROPPED_AT_ONCE) activity.clearProblem()
                        // VPN consent that waits for an iPhone is asked for only in wired mode,
                        // and before the duplicate-attach check below, so a repeated attach still
                        // triggers it.
                        if (activity.vpnConsentAwaitsIphone && !activity.wirelessEnabled) {
                            activity.appendLog("iPhone on USB: asking for the wired VPN consent now")
                            if (activity.setupProblem == SetupProblem.NO_IPHONE_ON_USB) activity.clearProblem()
                            activity.requestVpnConsent()
                        }
                        // present is three-state: only true counts as already attached, so a
                        // duplicate attach yields NONE. With null (unknown), wasAbsent is false,
                        // so the result is PLUGGED_IN.
                        val change = if (presence.present == true) {
                            UsbPresenceTracker.Change.NONE
                        } else {
                            val wasAbsent = presence.present == false
                            presence.present = true
                            presence.attachedAt = now
                            // detachedAt below zero means no detach time has been recorded, so the
                            // event counts as a first plug-in.
                            if (wasAbsent && presence.detachedAt >= 0L) {
                                val gap = now - presence.detachedAt
                                val expectedAt = presence.expectedAt
                                // Example: expectedAt 10_000 and now 24_000 gives 14_000, which is
                                // within 15_000, so this is the re-enumeration that was asked for.
                                // expectedAt is reset so a later attach is not matched again.
                                if (expectedAt >= 0L && now - expectedAt <= 15_000L) {
                                    // The re-enumeration that was asked for.
                                    presence.expectedAt = -1L
                                    UsbPresenceTracker.Change.REENUMERATED_AS_ASKED
                                } else if (gap >= 2_000L) {
                                    UsbPresenceTracker.Change.REPLUGGED
                                } else {
                                    // The port only blinked.
                                    presence.shortDrops.addLast(now)
                                    UsbPresenceTracker.Change.REENUMERATED
                                }
                            } else {
                                UsbPresenceTracker.Change.PLUGGED_IN
                            }
                        }
                        if (change == UsbPresenceTracker.Change.NONE) return
                        // Presence is still updated in wireless mode, but no wired resume is
                        // decided.
                        if (activity.wirelessEnabled) return
                        // Resume by itself only once retries have stopped and on a real plug-in,
                        // at most twice within two minutes.
                        val usbUnstable = presence.unstable(now)
                        val retriesStopped = activity.wiredRetryStopped
                        // Counts only the RESTART times from the last two minutes.
                        val strictResumesInWindow = activity.autoResumeTimes.count { now - it <= 120_000L }
                        // Order matters. While retries are running, everything is ignored.
                        // Unstable USB outranks the kind of change. Only PLUGGED_IN or REPLUGGED
                        // can restart. Example: restarts 30 s and 90 s ago give a count of 2, so
                        // the result is WAIT_FOR_PERSON.
                        val resume = when {
                            !retriesStopped -> WiredAutoResume.Action.IGNORE
                            usbUnstable -> WiredAutoResume.Action.SHOW_UNSTABLE
                            change != UsbPresenceTracker.Change.PLUGGED_IN &&
                                change != UsbPresenceTracker.Change.REPLUGGED -> WiredAutoResume.Action.IGNORE
                            strictResumesInWindow >= 2 -> WiredAutoResume.Action.WAIT_FOR_PERSON
                            else -> WiredAutoResume.Action.RESTART
                        }
                        // Captured before the when, because RESTART clears wiredRetryStopped; the
                        // log and the branches below use the state from before.
                        val retriesStoppedBefore = activity.wiredRetryStopped
                        val stopWatchBefore = activity.setupProblem
                        activity.appendLog(
                            "iPhone on USB again ($change); " +
                                "${if (retriesStoppedBefore) "stopped" else "running"} -> $resume",
                        )
                        when (resume) {
                            WiredAutoResume.Action.RESTART -> {
                                // Each restart time is recorded, and times older than 120 s are
                                // pruned, so the list holds only the window that is counted above.
                                activity.autoResumeTimes.add(now)
                                activity.autoResumeTimes.removeAll { now - it > 120_000L }
                                // Retry counters and the last wired problem are reset before the
                                // restart, so the new attempt starts with a full retry budget.
                                activity.wiredRetryStopped = false
                                activity.reconnectAttempts = 0
                                activity.lastWiredProblem = null
                                activity.restartCarPlay("iPhone plugged in again")
                            }
                            WiredAutoResume.Action.SHOW_UNSTABLE ->
                                activity.showProblem(SetupProblem.USB_UNSTABLE, null)
                            WiredAutoResume.Action.IGNORE, WiredAutoResume.Action.WAIT_FOR_PERSON -> {
                                val stillStopped = retriesStoppedBefore
                                val problemBefore = stopWatchBefore
                                val stopProblem = activity.wiredStopProblem
                                // The on-screen problem is swapped only when retries were already
                                // stopped and the screen was showing IPHONE_LEFT_USB.
                                val stopWaiting = (resume == WiredAutoResume.Action.IGNORE ||
                                    resume == WiredAutoResume.Action.WAIT_FOR_PERSON) &&
                                    stillStopped && problemBefore == SetupProblem.IPHONE_LEFT_USB
                                // While retries are stopped, the cause that stopped them replaces
                                // the iPhone-left-USB explanation on screen.
                                val show = if (stopWaiting) {
                                    // The recorded stop cause is used only if it is one that stops
                                    // retries; otherwise the generic RETRIES_STOPPED is shown.
                                    stopProblem?.takeIf { it.stopsRetry } ?: SetupProblem.RETRIES_STOPPED
                                } else {
                                    null
                                }
                                show?.let {
                                    activity.showProblem(it, activity.wiredStopDetail)
                                }
                            }
                        }
                    }
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        // A repeated detach leaves detachedAt and the stay time as they were; a
                        // null presence is treated as attached here.
                        if (presence.present != false) {
                            presence.present = false
                            presence.detachedAt = now
                            val attachedAt = presence.attachedAt
                            // The stay time is null when no attach time was known, where
                            // attachedAt is -1.
                            presence.lastStayMillis = if (attachedAt >= 0L) now - attachedAt else null
                            presence.attachedAt = -1L
                        }
                        // As on attach, wireless mode stops after the presence update.
                        if (activity.wirelessEnabled) return
                        val stayedMs = presence.lastStayMillis
                        val stayedNote = stayedMs?.let { " after ${it}ms on USB" } ?: ""
                        activity.appendLog("iPhone left USB$stayedNote")
                        val expectedAt = presence.expectedAt
                        // A re-enumeration was asked for within the last 15 seconds.
                        val reEnumerationWindowNoticed = expectedAt >= 0L && now - expectedAt <= 15_000L
                        // Gone within half a second of arriving, with no switch requested and
                        // no background session running.
                        if (!reEnumerationWindowNoticed &&
                            stayedMs?.let { it in 0L..500L } == true &&
                            !activity.wiredRetryStopped &&
                            !CarPlayBackgroundSession.active
                        ) {
                            val code = ConnectionError.codeOf(SetupProblem.IPHONE_DROPPED_AT_ONCE)
                            activity.appendLog(
                                "$code: the iPhone left USB ${stayedMs}ms after it was plugged in, " +
                                    "before Free Auto opened it (no switch request pending)",
                            )
                            Log.w(
                                "xcertplay-usb",
                                "iPhone dropped off USB at once (${stayedMs} ms; code $code)",
                            )
                            activity.showProblem(SetupProblem.IPHONE_DROPPED_AT_ONCE, "stayedMs=$stayedMs")
                            return
                        }
                        // Otherwise IPHONE_LEFT_USB is shown only when retries have stopped or the
                        // connection is already marked lost.
                        if (activity.wiredRetryStopped || activity.setupProblem == SetupProblem.CONNECTION_LOST) {
                            activity.showProblem(SetupProblem.IPHONE_LEFT_USB, null)
                        }
                    }
                }
            }
            else -> {
                // Once the system hotspot has turned off, resume the delayed start if the
                // locked hotspot is still the problem on screen.
                val state = intent.getIntExtra("wifi_state", -1)
                // Captured from the activity so that the same runnable instance can be removed
                // before it is posted again.
                val resume = activity.hotspotOffResume
                val handler = activity.mainHandler
                activity.appendLog("system hotspot state changed: $state")
                // 11: hotspot disabled
                if (state == 11 &&
                    activity.setupProblem == SetupProblem.SYSTEM_HOTSPOT_LOCKED) {
                    // Removing before posting keeps a single pending resume, which runs 2 s after
                    // the latest "disabled" broadcast.
                    handler.removeCallbacks(resume)
                    handler.postDelayed(resume, 2000L)
                }
            }
        }
    }
}
