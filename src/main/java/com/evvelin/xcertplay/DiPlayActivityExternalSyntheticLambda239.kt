package com.evvelin.xcertplay

import android.os.ConditionVariable
import android.os.SystemClock
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.CarPlayController.Phase
import com.evvelin.xcertplay.orchestration.WirelessNoTcpRecovery
import com.evvelin.xcertplay.update.UpdateChecker
import com.evvelin.xcertplay.update.UpdateChecker.Outcome.Available
import com.evvelin.xcertplay.update.UpdateChecker.Outcome.Failed
import com.evvelin.xcertplay.update.UpdateChecker.Outcome.UpToDate
import com.evvelin.xcertplay.update.UpdateManifest
import com.evvelin.xcertplay.update.UpdateManifest.MalformedException
import java.io.IOException

@Suppress("FunctionName")
class DiPlayActivityExternalSyntheticLambda239 : Runnable {

    val classId:  Int
    val arg0:     Any?
    val arg1:     Int
    val arg2:     Any?
    val arg3:     Any?

    constructor(controller: CarPlayController, phase: Phase, generation: Int, onRestart: (() -> Unit)) {
        classId = 4; arg0 = controller; arg2 = phase; arg1 = generation; arg3 = onRestart
    }
    constructor(owner: Any?, subject: Any?, value: Int, extra: Any?, classId: Int) {
        this.classId = classId; arg2 = owner; arg0 = subject; arg1 = value; arg3 = extra
    }
    constructor(owner: Any?, extra: Any?, subject: String?, value: Int, classId: Int) {
        this.classId = classId; arg2 = owner; arg3 = extra; arg0 = subject; arg1 = value
    }
    constructor(baseUrl: String, running: Int, activity: DiPlayActivity, view: TextView) {
        classId = 0; arg0 = baseUrl; arg1 = running; arg2 = activity; arg3 = view
    }

    /**
     * classId picks the branch; each constructor stores its arguments in arg0..arg3 in the slots
     * that branch casts back.
     */
    override fun run() {
        when (classId) {
            0 -> {
                val baseUrl = arg0 as String
                val running = arg1
                val activity = arg2 as DiPlayActivity
                val view = arg3 as TextView

                fun check(): UpdateChecker.Outcome {
                    // An invalid base URL fails at once, with no network request.
                    if (!UpdateChecker.looksLikeBaseUrl(baseUrl)) return Failed("invalid URL")
                    val manifestUrl = UpdateManifest.resolve(baseUrl, "manifest.json")
                    val text = try {
                        UpdateChecker.fetchText(manifestUrl)
                    } catch (e: IOException) {
                        Log.w("DiPlayUpdate", "manifest fetch failed: ${e.message}")
                        return Failed("cannot reach server: ${e.message}")
                    }
                    val manifest = try {
                        UpdateManifest.parse(text)
                    } catch (e: MalformedException) {
                        return Failed("bad manifest: ${e.message}")
                    }
                    // Only a strictly higher versionCode offers an update, so an equal one counts
                    // as up to date. The APK path resolves against the same base URL as the
                    // manifest.
                    return if (manifest.versionCode > running) Available(manifest, UpdateManifest.resolve(baseUrl, manifest.apk))
                    else UpToDate(manifest)
                }

                val latest = check()
                // The outcome is delivered on the UI thread because it updates the view.
                activity.runOnUiThread { deliverOutcome(activity, view, latest) }
            }
            1 -> {
                val host = arg2 as CarPlayVideoCodecHost
                val signature = arg0 as String
                val failureGeneration = arg1
                val surfaceReleased = arg3 as ConditionVariable
                try {
                    host.runPipeline(failureGeneration, signature)
                } finally {
                    // Opened even if the pipeline throws, so a thread waiting on this condition is
                    // not left blocked.
                    surfaceReleased.open()
                }
            }
            2 -> {
                val activity = arg2 as DiPlayActivity
                val bar = arg0 as ProgressBar
                val value = arg1
                val view = arg3 as TextView
                // Progress posted after the activity is finishing or destroyed is dropped.
                if (!activity.isFinishing && !activity.isDestroyedCompat()) {
                    bar.progress = value
                    // The value is in tenths of a percent, and integer division truncates, so 537
                    // shows as 53%.
                    view.text = "${value / 10}%"
                }
            }
            3 -> {
                val service = arg2 as CarPlayVpnService
                val listener = arg3 as AirPlaySessionListener
                val message = arg0 as String
                val generation = arg1
                synchronized(service) {
                    // A different generation means a newer attach owns the service, so this error
                    // is ignored and nothing is released.
                    if (generation != service.attachGeneration) return
                    service.releaseLocked(false)
                }
                // The listener callback and stopSelf run after the lock is released.
                listener.onTransportError(message)
                service.stopSelf()
            }
            4 -> {
                val controller = arg0 as CarPlayController
                val phase = arg2 as Phase
                val generation = arg1
                @Suppress("UNCHECKED_CAST")
                val onRestart = arg3 as () -> Any?
                if (controller.closed || controller.phase !== phase || generation != controller.availabilityPollGeneration.get()) return
                onRestart()
            }
            else -> {
                val controller = arg2 as CarPlayController
                val step = arg3 as WirelessNoTcpRecovery.Step?
                val network = arg0 as String?
                val generation = arg1

                // Read before teardown, so the listener-closed checkpoint asks the instance that
                // existed at this point.
                val vpnService = controller.vpnService
                val teardownStarted = SystemClock.elapsedRealtime()
                controller.closeWirelessStack(controller.vpnService)
                // With no step, the stack is restarted without waiting on any checkpoint.
                step?.let { step ->
                    controller.debugLog(
                        "wireless: startupFailure=FIRST_TCP_TIMEOUT step=${step.tag}" +
                            " teardown ${SystemClock.elapsedRealtime() - teardownStarted} ms",
                        true,
                    )
                    // Insertion order is kept, so pending names are always logged in the same
                    // order.
                    val checkpoints = linkedMapOf<String, () -> Boolean>(
                        "listener-closed" to { vpnService.awaitAirPlayListenerClosed() },
                        "bonjour-goodbye" to controller::awaitBonjourGoodbye,
                        "iap2-closed" to controller::awaitIap2Closed,
                    )
                    // The Wi-Fi checkpoint applies only to a WIFI_BOUNCE step with a known
                    // network.
                    if (step == WirelessNoTcpRecovery.Step.WIFI_BOUNCE && network != null) {
                        checkpoints["wifi-down"] = {
                            controller.awaitWifiNotValidated(network)
                        }
                    }
                    val stageStarted = SystemClock.elapsedRealtime()
                    // Poll the teardown checkpoints for at most 2 s before restarting.
                    while (true) {
                        val pending = checkpoints
                            .filterValues { check -> runCatching(check).getOrDefault(false).not() }
                            .keys
                            .toList()
                        val elapsed = SystemClock.elapsedRealtime() - stageStarted
                        if (pending.isEmpty() || elapsed >= 2000L) {
                            val state =
                                if (pending.isEmpty()) {
                                    "restart after $elapsed ms (teardown done)"
                                } else {
                                    "restart after $elapsed ms (cap; pending=${pending.joinToString(",")})"
                                }
                            controller.debugLog(
                                "wireless: startupFailure=FIRST_TCP_TIMEOUT" +
                                    " step=${step.tag} $state" +
                                    " generation=$generation",
                                true,
                            )
                            break
                        }
                        // Polls every 25 ms but never sleeps past the 2 s cap. At 1990 ms elapsed
                        // it sleeps 10 ms.
                        SystemClock.sleep(minOf(25L, 2000L - elapsed))
                    }
                }
                // A closed controller or a newer wireless generation means another restart owns
                // the stack.
                if (controller.closed || generation != controller.wirelessGeneration.get()) return
                controller.startWireless()
            }
        }
    }
}
