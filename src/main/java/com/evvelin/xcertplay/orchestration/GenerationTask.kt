/*
 * Runs generation-checked steps of wireless handoff and wired re-enumeration for the controller,
 * choosing the step by variant. Each step first checks that the controller is open, in the
 * expected phase, and on the same generation counter the task captured, so a task queued for an
 * older attempt does nothing. Variant 0 is a watchdog: if the tunnel still has not reported
 * readiness, it starts variant 2 on its own daemon thread. Variant 2 then either keeps a session
 * that has already rendered video or closes the wireless stack and fails. Any variant above 3 runs
 * the wireless flow for the generation.
 */
package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.transport.IphoneUsbException
import java.io.IOException

class GenerationTask(
    val controller: CarPlayController,
    val generation: Int,
    val variant: Int,
) : Runnable {

    override fun run() {
        when (variant) {
            0 -> {
                // Watchdog: the tunnel never reported iAP2 readiness for this generation.
                if (!controller.closed && controller.phase == CarPlayController.Phase.WIRELESS &&
                    generation == controller.wirelessGeneration.get() &&
                    controller.wirelessHandoffRequested.get() &&
                    !controller.wirelessActiveReported.get()
                ) {
                    controller.debugLog("wireless handoff timed out waiting for tunnel iAP2 readiness", true)
                    // The timeout handling runs on a fresh thread marked daemon, so it does not
                    // keep the JVM alive on its own.
                    val thread = Thread(
                        GenerationTask(controller, generation, 2),
                        "xcertplay-wireless-handoff-timeout",
                    )
                    thread.isDaemon = true
                    thread.start()
                }
            }
            1 -> {
                if (!controller.closed && controller.phase == CarPlayController.Phase.WIRELESS &&
                    generation == controller.wirelessGeneration.get()
                ) {
                    controller.debugLog("wireless handoff ready; closing Bluetooth bootstrap transport", true)
                    // Bluetooth bootstrap is closed before the route is remembered and
                    // WirelessActive is reported.
                    controller.closeBluetoothBootstrapTransport()
                    controller.rememberWirelessRoute()
                    controller.onStatus(CarPlayStatus.WirelessActive)
                }
            }
            2 -> {
                if (!controller.closed && controller.phase == CarPlayController.Phase.WIRELESS &&
                    generation == controller.wirelessGeneration.get() &&
                    !controller.wirelessActiveReported.get()
                ) {
                    // The proof is read under its own lock and counts only if it belongs to this
                    // generation, has a session and has rendered. For example, a proof from
                    // generation 4 is ignored by a task for generation 5.
                    val proof = controller.wirelessConnectionProof
                    val rendered = synchronized(proof) {
                        proof.generation == generation && proof.session != null && proof.rendered
                    }
                    if (rendered) {
                        controller.debugLog(
                            "wireless handoff tunnel iAP2 unavailable after first video frame; preserving the active CarPlay session",
                            true,
                        )
                        controller.rememberWirelessRoute()
                        controller.onStatus(CarPlayStatus.WirelessActive)
                    } else {
                        // The wireless stack is closed first, and only then is the timeout failure
                        // reported.
                        controller.closeWirelessStack(controller.vpnService)
                        controller.fail(IOException("Wireless CarPlay handoff timed out waiting for tunnel iAP2"))
                    }
                }
            }
            3 -> {
                if (!controller.closed) {
                    if (generation == controller.reenumerationWatchGeneration.get() &&
                        controller.phase == CarPlayController.Phase.REENUMERATION
                    ) {
                        // A discovery error is treated the same as finding no device.
                        val device = runCatching { controller.iphoneHost.discover().firstOrNull() }.getOrNull()
                        if (device == null) {
                            controller.debugLog("wired iPhone left USB after the CarPlay switch request", true)
                            controller.fail(
                                IphoneUsbException.Protocol("iPhone left USB after the CarPlay switch request", null),
                            )
                        } else {
                            controller.debugLog(
                                "wired iPhone did not come back after the CarPlay switch request; reading it again",
                                true,
                            )
                            // With the iPhone still visible, it is read again on the executor. The
                            // availability poll generation is bumped, and permission is requested
                            // again.
                            controller.executor.execute(UsbDeviceTask(controller, device, 3))
                            controller.availabilityPollGeneration.incrementAndGet()
                            controller.requestIphonePermission(device)
                        }
                    } else {
                        controller.debugLog(
                            "wired re-enumeration watch: nothing to do (iPhone came back; phase=" +
                                controller.phase.name.lowercase() + ")",
                            true,
                        )
                    }
                }
            }
            else -> controller.runWireless(generation)
        }
    }
}
