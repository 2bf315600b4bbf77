/*
 * Publishes the controller's wireless Bonjour services on the hotspot host. When an IPv6 address
 * is given and no-TCP recovery has already retried at least once, it also publishes a second, IPv6
 * copy. Each publication is stored on the controller before start() and carries a
 * PeerMdnsQueryListener bound to this generation, so the controller receives the generation with
 * every peer query.
 */
package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.airplay.AirPlayConfig
import com.evvelin.xcertplay.network.CarPlayBonjour
import com.evvelin.xcertplay.network.WirelessHotspotInfo
import java.net.InetAddress

class BonjourStartTask(
    val controller: CarPlayController,
    val config: AirPlayConfig,
    val host: String,
    val hotspot: WirelessHotspotInfo,
    val ipv6Address: InetAddress?,
    val generation: Int,
) : () -> Unit {

    override fun invoke() {
        // The primary publication uses the hotspot host and a controller callback; the IPv6 twin
        // below passes null in that slot.
        val bonjour = CarPlayBonjour(
            controller.appContext,
            config,
            controller.identity,
            host,
            CarPlayControllerCallback(controller, 2),
            PeerMdnsQueryListener(controller, generation, 0),
        )
        // Assigned before start(), so the controller already holds the reference if start()
        // throws.
        controller.bonjour = bonjour
        bonjour.start()
        controller.debugLog(
            "wireless Bonjour services started iface=${hotspot.interfaceName} ${bonjour.publicationSummary}",
            true,
        )
        controller.stage280("bonjour-announced", bonjour.publicationSummary)
        if (ipv6Address != null) {
            val recovery = WirelessNoTcpRecovery.shared
            // The counter is read under the shared recovery object's lock, as NoTcpRetryCheck
            // reads it.
            val retries = synchronized(recovery) {
                recovery.retries
            }
            // The IPv6 twin is only announced once no-TCP recovery has retried.
            if (retries > 0) {
                // A failure of the twin is only logged and leaves the primary publication running;
                // bonjourIpv6 may already be set if twin.start() is what threw.
                runCatching {
                    val twin = CarPlayBonjour(
                        controller.appContext,
                        config,
                        controller.identity,
                        ipv6Address!!.hostAddress,
                        null,
                        PeerMdnsQueryListener(controller, generation, 1),
                    )
                    controller.bonjourIpv6 = twin
                    twin.start()
                    controller.stage280("bonjour-announced", twin.publicationSummary)
                }.exceptionOrNull()?.let { e ->
                    controller.debugLog(
                        "wireless: stage=bonjour-announced IPv6 twin failed ${e.javaClass.simpleName}: ${e.message}",
                        true,
                    )
                }
            }
        }
    }
}
