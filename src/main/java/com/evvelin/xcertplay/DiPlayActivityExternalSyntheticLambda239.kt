/*
 * Packs five unrelated jobs into one Runnable, choosing the job by classId and recovering the
 * untyped arguments by casting. Cases 0 and 2 hand off to other runnables. Case 1 runs the video
 * pipeline and opens a condition variable afterwards, even on failure. Case 3 drops a transport
 * session only if its attach generation still matches. Case 4 restarts an availability poll only
 * while the controller is open and still in the same phase and generation. Any other classId tears
 * down the wireless stack, waits up to 2 s for teardown checkpoints and restarts wireless if the
 * generation is unchanged.
 */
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

    /**
     * Selects the branch in run(). Some constructors fix it and others take it from the caller,
     * and any value other than 0 to 4 falls through to the wireless-restart branch.
     */
    val classId:  Int
    val arg0:     Any?
    val arg1:     Int
    val arg2:     Any?
    val arg3:     Any?

    constructor(controller: CarPlayController, phase: Phase, generation: Int, onRestart: (() -> Unit)) {
        // Generation goes in arg1 and the restart callback in arg3, matching the casts in branch
        // 4.
        classId = 4; arg0 = controller; arg2 = phase; arg1 = generation; arg3 = onRestart
    }
    /**
     * This constructor and the next differ only in parameter order. Both put owner in arg2,
     * subject in arg0, value in arg1 and extra in arg3, so run() reads them the same way.
     */
    constructor(owner: Any?, subject: Any?, value: Int, extra: Any?, classId: Int) {
        this.classId = classId; arg2 = owner; arg0 = subject; arg1 = value; arg3 = extra
    }
    constructor(owner: Any?, extra: Any?, subject: String?, value: Int, classId: Int) {
        this.classId = classId; arg2 = owner; arg3 = extra; arg0 = subject; arg1 = value
    }
    /**
     * Always classId 0, which rebuilds a DiPlayActivityLambda239 from these four values and runs
     * it.
     */
    constructor(baseUrl: String, running: Int, activity: DiPlayActivity, view: TextView) {
        classId = 0; arg0 = baseUrl; arg1 = running; arg2 = activity; arg3 = view
    }

    override fun run() {
        when (classId) {
            0 -> {
                DiPlayActivityLambda239(arg0 as String, arg1, arg2 as DiPlayActivity, arg3 as TextView).run()
            }
            1 -> {
                val host = arg2 as CarPlayVideoCodecHost
                val signature = arg0 as String
                val failureGeneration = arg1
                val surfaceReleased = arg3 as ConditionVariable
                try {
                    host.runPipeline(failureGeneration, signature)
                } finally {
                    // Opened in finally, so a thread waiting on this variable is released even
                    // when runPipeline throws.
                    surfaceReleased.open()
                }
            }
            2 -> {
                DiPlayActivityProgressPost(arg2 as DiPlayActivity, arg0 as ProgressBar, arg1, arg3 as TextView, 2).run()
            }
            3 -> {
                val service = arg2 as CarPlayVpnService
                val listener = arg3 as AirPlaySessionListener
                val message = arg0 as String
                val generation = arg1
                // The generation check and the release happen under the service lock. A stale
                // generation returns before the release, the listener call and stopSelf, and the
                // last two run outside the lock.
                synchronized(service) {
                    if (generation != service.attachGeneration) return
                    service.releaseLocked(false)
                }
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

                // Read before closeWirelessStack runs, and the listener-closed checkpoint waits on
                // this captured instance.
                val vpnService = controller.vpnService
                val teardownStarted = SystemClock.elapsedRealtime()
                controller.closeWirelessStack(controller.vpnService)
                // With a null step the checkpoint wait is skipped, and only the generation check
                // below gates the restart.
                step?.let { step ->
                    controller.debugLog(
                        "wireless: startupFailure=FIRST_TCP_TIMEOUT step=${step.tag}" +
                            " teardown ${SystemClock.elapsedRealtime() - teardownStarted} ms",
                        true,
                    )
                    // linkedMapOf keeps insertion order, so pending names appear in the log in
                    // this order, with wifi-down last when it is added.
                    val checkpoints = linkedMapOf<String, () -> Boolean>(
                        "listener-closed" to { vpnService.awaitAirPlayListenerClosed() },
                        "bonjour-goodbye" to controller::awaitBonjourGoodbye,
                        "iap2-closed" to controller::awaitIap2Closed,
                    )
                    // Only a Wi-Fi bounce with a known network also waits for that network to stop
                    // being validated.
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
                        // Example: if all checks pass at 180 ms, the log says teardown done. If
                        // iap2-closed is still false at 2000 ms, it logs pending=iap2-closed and
                        // restarts anyway.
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
                        // Sleeps 25 ms between passes but never past the 2000 ms cap. At 1990 ms
                        // elapsed it sleeps 10 ms.
                        SystemClock.sleep(minOf(25L, 2000L - elapsed))
                    }
                }
                // Skips the restart if the controller closed or the wireless generation moved on
                // during teardown or the wait.
                if (controller.closed || generation != controller.wirelessGeneration.get()) return
                controller.startWireless()
            }
        }
    }
}
