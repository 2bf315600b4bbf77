/*
 * Runs the iAP2 wireless control client over a tunneled session until it ends, then reports the
 * outcome to the controller. Results and errors are reported only while the controller is open,
 * the generation is current, and this session is still the controller's tunnel, so an older tunnel
 * that ends cannot change the status of a newer one. On every exit, the finally block asks the
 * tunnel holder to clear itself for this session.
 */
package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.MediaKeysCallback
import com.evvelin.xcertplay.iap2.session.Iap2Session
import com.evvelin.xcertplay.media.MediaSinkCallback
import com.evvelin.xcertplay.mfi.Iap2MfiAuthenticationClient
import com.evvelin.xcertplay.mfi.MfiAuthenticator
import com.evvelin.xcertplay.transport.CarPlayWirelessStartParameters
import com.evvelin.xcertplay.transport.Iap2IdentificationConfig
import com.evvelin.xcertplay.transport.Iap2WirelessControlClient
import com.evvelin.xcertplay.transport.Iap2WirelessControlTerminal

class TunnelControlTask(
    val session: Iap2Session,
    val authenticator: MfiAuthenticator,
    val config: Iap2IdentificationConfig,
    val mac: CarPlayWirelessStartParameters,
    val controller: CarPlayController,
    val generation: Int,
) : Runnable {

    override fun run() {
        try {
            // This call occupies the running thread until the control client returns a result or
            // throws.
            val result = Iap2WirelessControlClient(session, Iap2MfiAuthenticationClient(authenticator)).run(
                config,
                mac,
                Long.MAX_VALUE,
                controller.locationProvider,
                controller.vehicleStatusProvider,
                MediaSinkCallback(controller, generation, 1),
                MediaKeysCallback(23, controller),
                CarPlayControllerCallback(controller, 4)::invoke,
            )
            // Only report for the tunnel session that is still current.
            if (!controller.closed && generation == controller.wirelessGeneration.get() &&
                controller.wirelessTunnel.get() === session
            ) {
                // CHANNEL_CLOSED is reported as a failure, and TIMED_OUT as ControlEnded.
                when (result.terminal) {
                    Iap2WirelessControlTerminal.CHANNEL_CLOSED ->
                        controller.onStatus(CarPlayStatus.Failed("Wireless iAP2 tunnel closed"))
                    Iap2WirelessControlTerminal.TIMED_OUT ->
                        controller.onStatus(CarPlayStatus.ControlEnded)
                }
            }
        } catch (e: Throwable) {
            // Throwable is caught, so errors as well as exceptions reach the status; a throwable
            // without a message is reported by its simple class name.
            if (!controller.closed && generation == controller.wirelessGeneration.get() &&
                controller.wirelessTunnel.get() === session
            ) {
                controller.debugLog("tunneled iAP2 control failed", e)
                controller.onStatus(CarPlayStatus.Failed(e.message ?: e.javaClass.simpleName))
            }
        } finally {
            // Runs after success and after a throw alike, including when the status checks above
            // skipped reporting.
            controller.wirelessTunnel.clearIf(session)
        }
    }
}
