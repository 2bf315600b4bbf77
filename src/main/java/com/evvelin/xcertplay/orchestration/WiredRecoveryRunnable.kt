/*
 * Watches a wired CarPlay run and steps through startup recovery until the iPhone's first TCP
 * connection arrives. The loop wakes every 500 ms and keeps going only while the controller is
 * open, still in CONTROL phase, and still on this run's generation. Each tick first compares the
 * VPN service's accepted-connection count with the controller's baseline. If a connection arrived,
 * it snapshots and clears the shared recovery state under its lock, logs the result and stops.
 * Otherwise it asks the recovery object to poll and carries out the returned retry step, or fails
 * the controller and closes the CSM session when recovery gives up.
 */
package com.evvelin.xcertplay.orchestration

import android.hardware.usb.UsbDevice
import android.os.SystemClock
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.transport.Iap2WiredCarPlayEndpoint
import java.io.IOException

/**
 * Watches a wired CarPlay run for the iPhone's first TCP connection and drives
 * the startup recovery steps until it arrives, recovery gives up, or the run
 * is no longer current.
 */
internal class WiredRecoveryRunnable(
    private val controller: CarPlayController,
    private val generation: Int,
    private val recovery: WiredNoTcpRecovery,
    private val endpoint: Iap2WiredCarPlayEndpoint,
    private val startMillis: Long,
    private val device: UsbDevice,
) : Runnable {
    /**
     * Exits by interrupt, by the break after an accept, by the return after a USB restart or
     * give-up, or once the guard conditions stop holding.
     */
    override fun run() {
        // Keeps the near-stall log line to at most one per watcher run.
        var logged5sNoTcp = false
        // The generation check stops this watcher as soon as the controller's generation counter
        // has moved on to a newer wired run.
        while (
            !controller.closed &&
            controller.phase == CarPlayController.Phase.CONTROL &&
            generation == controller.wiredRunGeneration.get()
        ) {
            try {
                // An interrupt during the sleep counts as cancellation, so the method returns
                // without logging anything.
                Thread.sleep(500L)
            } catch (_: InterruptedException) {
                return
            }
            // The same guard is checked again because state can change during the sleep; if it no
            // longer holds, the else branch breaks out.
            if (
                !controller.closed &&
                controller.phase == CarPlayController.Phase.CONTROL &&
                generation == controller.wiredRunGeneration.get()
            ) {
                // One timestamp is used for the whole tick, for the stall check, for poll and for
                // the give-up message.
                val now = SystemClock.elapsedRealtime()
                // NCM traffic counters, appended to the log lines below.
                val ncmService = controller.wiredAttachedService
                // Falls back to fixed text when there is no attached service, bridge or counters.
                val ncm = ncmService
                    ?.bridge
                    ?.counters
                    ?.line()
                    ?: "no ncm counters"
                // We got the connection?
                if (CarPlayVpnService.acceptedConnections.get() > controller.wiredAcceptBaseline) {
                    // The exact accept time rewinds startup attribution back to
                    // the real TCP accept when it arrived between probes.
                    val recoveredAt = CarPlayVpnService.lastAcceptAtElapsed
                        .takeIf { it > 0L }
                        ?: now
                    // The snapshot and the reset happen in one block under the recovery lock, so
                    // other code holding that lock never sees half-cleared fields. For example,
                    // firstStallAt 12000 and recoveredAt 15500 give recoveryMs 3500, which is
                    // logged as 3 s by integer division. A negative firstStallAt means no stall
                    // was recorded, and recoveryMs is then 0.
                    val result = synchronized(recovery) {
                        val lastStep = recovery.lastStep
                        val recoveryMs = recovery.firstStallAt
                            .takeIf { it >= 0L }
                            ?.let { recoveredAt - it } ?: 0L
                        val retries = recovery.retries
                        recovery.nextStep = 0
                        recovery.retries = 0
                        recovery.lastStep = null
                        recovery.firstStallAt = -1L
                        recovery.startSentAt = -1L
                        recovery.actedAt = -1L
                        recovery.lastActivity = -1L
                        // Marks the recovery object's run as ended after its counters and
                        // timestamps are cleared.
                        recovery.runEnded = true
                        Triple(lastStep, recoveryMs, retries)
                    }
                    val (lastStep, recoveryMs, retries) = result
                    val family = CarPlayVpnService.lastAcceptFamily
                    // Prefer the port the attached service actually bound and
                    // fall back to the endpoint's port when none is attached.
                    val boundPort = controller.wiredAttachedService?.boundAirPlayPort()
                        ?: endpoint.airPlayPort
                    // Measured from the run start, so it also counts the time before any stall.
                    val afterMs = recoveredAt - startMillis
                    // A null lastStep means the connection came before any recovery step ran.
                    val how = if (lastStep == null) {
                        "recovered by=none (first try)"
                    } else {
                        "recovered by=${lastStep.tag} after ${recoveryMs / 1000} s (startupRetries=$retries)"
                    }
                    controller.debugLog(
                        "wired: stage=tcp-accept family=$family port=$boundPort afterRunMs=$afterMs $how $ncm",
                        true,
                    )
                    // The watcher ends after the first accepted connection.
                    break
                }
                // Log once when within 7 s of the recovery's stall time.
                if (!logged5sNoTcp) {
                    val stallAt = recovery.stallAt()
                    // A null stallAt skips the check. If stallAt is 20000, the line is logged
                    // once, on the first tick where now is 13000 or later.
                    if (stallAt != null && now >= stallAt - 7000L) {
                        controller.debugLog(
                            "wired: stage=after-4301 +5s no TCP yet $ncm",
                            true,
                        )
                        logged5sNoTcp = true
                    }
                }
                // A null decision means nothing needs doing on this tick.
                val decision = recovery.poll(now, CarPlayControllerCallback(controller, 11))
                when (decision) {
                    null -> Unit
                    is WiredNoTcpRecovery.Decision.Retry -> {
                        val step = decision.step
                        // Produces text such as " skipped=a,b" from the tags of the skipped steps,
                        // or nothing when none were skipped.
                        val skipped = if (decision.skipped.isEmpty()) {
                            ""
                        } else {
                            " skipped=" + decision.skipped.joinToString(",") { it.tag }
                        }
                        // The retry count is shown against the maximum, for example
                        // startupRetries=2/MAX_STARTUP_RETRIES.
                        val summary = "startupFailure=${WiredNoTcpRecovery.StartupFailure.FIRST_TCP_TIMEOUT}" +
                            " startupRetries=${decision.retry}/${WiredNoTcpRecovery.MAX_STARTUP_RETRIES}" +
                            " generation=$generation step=${step.tag}" +
                            " ${if (step.inPlace) "in place" else "restarting the USB chain"}" +
                            " (${step.label})$skipped"
                        controller.debugLog("wired: $summary $ncm", true)
                        ConnectionLog.note(
                            ConnectionLog.Layer.IAP2,
                            "wired-first-tcp-timeout",
                            "retry=${decision.retry} step=${decision.step.tag}",
                        )
                        when (decision.step) {
                            WiredNoTcpRecovery.Step.RESEND_4301 -> {
                                val control = controller.wiredControl
                                // A resend is asked only while the control loop is looping and
                                // CarPlay has been announced. It clears resendRequested, then sets
                                // resendAsked. When not eligible, nothing changes and the log
                                // shows asked=false.
                                val eligible = if (
                                    control != null &&
                                    control.looping &&
                                    control.carPlayAnnounced
                                ) {
                                    control.resendRequested.set(null)
                                    control.resendAsked.set(true)
                                    true
                                } else {
                                    false
                                }
                                controller.debugLog(
                                    "wired: stage=resend-4301 asked=$eligible",
                                    true,
                                )
                            }
                            WiredNoTcpRecovery.Step.REIDENTIFY_USB -> {
                                // Fails the controller and tears down the CSM session, then
                                // returns, because the whole USB chain is started again.
                                controller.fail(
                                    IOException(
                                        "Wired FIRST_TCP_TIMEOUT: starting the USB chain again",
                                    ),
                                )
                                // A failure while closing is logged and not rethrown.
                                controller.csm?.let { session ->
                                    runCatching { session.close() }
                                        .onFailure { controller.debugLog("CSM teardown failed", it) }
                                }
                                return
                            }
                            WiredNoTcpRecovery.Step.REATTACH_NCM_VPN -> {
                                // A failed reattach is only logged, and the loop goes on so later
                                // polls can choose a further step.
                                runCatching {
                                    controller.reattachWiredTransport(device, endpoint)
                                }.onFailure { error ->
                                    controller.debugLog("wired: stage=reattach-ncm-vpn failed", error)
                                }
                            }
                        }
                    }
                    is WiredNoTcpRecovery.Decision.GiveUp -> {
                        // Give-up reports the skipped steps in the same format as a retry.
                        val skipped = if (decision.skipped.isEmpty()) {
                            ""
                        } else {
                            " skipped=" + decision.skipped.joinToString(",") { it.tag }
                        }
                        val summary = "startupFailure=${WiredNoTcpRecovery.StartupFailure.FIRST_TCP_TIMEOUT}" +
                            " startupRetries=${decision.retries}/${WiredNoTcpRecovery.MAX_STARTUP_RETRIES}" +
                            " generation=$generation" +
                            " result=${ConnectionError.codeOf(SetupProblem.WIRED_NO_TCP)}"
                        controller.debugLog(
                            "wired: $summary (iPhone did not open the connection; " +
                                "not retrying, still listening)$skipped $ncm",
                            true,
                        )
                        ConnectionLog.note(
                            ConnectionLog.Layer.IAP2,
                            "wired-first-tcp-timeout",
                            "result=WD-21-NO-TCP retries=${decision.retries}",
                        )
                        // The message reports the elapsed time in whole seconds; for example, now
                        // minus startMillis of 45300 becomes 45s.
                        controller.fail(
                            IOException(
                                "The iPhone did not open the wired CarPlay connection " +
                                    "(FIRST_TCP_TIMEOUT) (after ${(now - startMillis) / 1000}s; " +
                                    "startupRetries=${decision.retries}; $ncm; re-plug the iPhone)",
                            ),
                        )
                        controller.csm?.let { session ->
                            runCatching { session.close() }
                                .onFailure { controller.debugLog("CSM teardown failed", it) }
                        }
                        // Returns after failing the controller and closing the session, so this
                        // watcher makes no further polls.
                        return
                    }
                }
            } else {
                break
            }
        }
    }
}
