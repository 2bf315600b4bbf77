/*
 * Bundles four unrelated callbacks into one Function1. The callback kind, held in classId, decides
 * how invoke casts target, extra and its argument. Kind 0 takes the outcome of the USB takeover
 * that takeOverUsb starts. Kind 1 hands a transport error to CarPlayVpnService. Kind 2 sets the
 * Wi-Fi Direct channels through a hidden method and returns whether it ran. Any other kind adds an
 * adb access line to a list. The casts only hold when the constructor got values of the types that
 * its kind expects.
 */
package com.evvelin.xcertplay

import android.net.wifi.p2p.WifiP2pManager
import android.widget.Toast
import com.carup.car.R
import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.orchestration.SetupProblem
import java.util.Locale
import kotlin.jvm.internal.Ref

internal class CarPlayHostCallback : Function1<Any?, Any> {
    private val target: Any?
    private val generation: Int
    private val extra: Any?
    private val classId: Int

    constructor(target: Any?, generation: Int, extra: Any?, classId: Int) {
        this.target = target
        this.generation = generation
        this.extra = extra
        this.classId = classId
    }

    override fun invoke(value: Any?): Any {
        when (classId) {
            0 -> {
                val activity = target as CarPlayHostActivity
                val s = extra as String
                val outcome = value as WiredUsbTakeover.Outcome
                val detail = outcome.detail
                // The hold in front that takeOverUsb asked for ends before the generation check,
                // so even a stale or ignored outcome releases it.
                activity.holdingFrontForDialog = false
                activity.holdUntil = 0L
                if (generation != activity.restartGeneration || activity.shuttingDown.get()) {
                    return Unit
                }
                activity.appendLog("usb takeover (#282) result: $detail")
                // Stopped clears the wired stop and restarts at once. Declined and Failed go
                // through reconnectAfterLoss with USB_HELD_BY_APP, which may stop the wired
                // retries. Any other outcome reconnects with no problem.
                when (outcome) {
                    is WiredUsbTakeover.Outcome.Stopped -> {
                        Toast.makeText(activity, R.string.usb_takeover_done, Toast.LENGTH_SHORT).show()
                        activity.wiredRetryStopped = false
                        activity.clearProblem()
                        activity.restartCarPlay(
                            "Reconnecting: the app holding the iPhone's USB (${outcome.packageName}) was stopped",
                        )
                    }
                    is WiredUsbTakeover.Outcome.Declined,
                    is WiredUsbTakeover.Outcome.Failed,
                    -> activity.reconnectAfterLoss(
                        s,
                        SetupProblem.USB_HELD_BY_APP,
                        "The iPhone's USB device is held by another app (USB_HELD): $detail\n$s",
                    )
                    else -> activity.reconnectAfterLoss(
                        s,
                        null,
                        "$detail\n$s",
                    )
                }
            }
            1 -> {
                val service = target as CarPlayVpnService
                val listener = extra as AirPlaySessionListener
                val e = value as Throwable
                service.onTransportError(generation, listener, e)
            }
            2 -> {
                val manager = target as WifiP2pManager
                val channel = extra as WifiP2pManager.Channel
                val listener = value as WifiP2pManager.ActionListener
                // setWifiP2pChannels is hidden, so it is looked up reflectively;
                // the result is true only when it was found and called.
                val method = runCatching {
                    WifiP2pManager::class.java
                        .getMethod(
                            "setWifiP2pChannels",
                            WifiP2pManager.Channel::class.java,
                            Integer.TYPE,
                            Integer.TYPE,
                            WifiP2pManager.ActionListener::class.java,
                        )
                }.getOrNull()
                if (method != null) {
                    // For this kind the generation field is passed as the last channel number; the
                    // listener hears the result of the hidden call.
                    method.invoke(manager, channel, 0, generation, listener)
                    return true
                }
                return false
            }
            else -> {
                // Adds an entry such as "adb:3=" followed by the access name in lower case, with
                // "(key offered)" appended while the flag is set.
                val collection = target as ArrayList<String>
                val ref = extra as Ref.BooleanRef
                val access = value as LocalAdb.Access
                collection.add(
                    "adb:$generation=" +
                        access.name.lowercase(Locale.ROOT) +
                        if (ref.element) "(key offered)" else "",
                )
            }
        }
        return Unit
    }

    /**
     * Builds a kind 2 callback; the listener is not stored but comes in later as the argument of
     * invoke.
     */
    constructor(manager: WifiP2pManager, channel: WifiP2pManager.Channel, generation: Int) {
        target = manager
        this.generation = generation
        extra = channel
        classId = 2
    }
}
