/*
 * Runs one wireless startup attempt, identified by its generation, until the iPhone opens its
 * first TCP connection, while logging joined stations and applying startup recovery. Every 500 ms
 * it checks the generation is still current, then compares CarPlayVpnService's accept counter with
 * the controller's baseline; a rise logs a recovery summary and ends the loop. Until then,
 * evidence that the phone joined (ARP, AP station count, control-plane or mDNS sightings) first
 * drives up to ten forced CarPlay requests over iAP2. After that, WirelessNoTcpRecovery.poll picks
 * a recovery step or gives up. Steps that are not in place restart wireless and end this task;
 * in-place steps and giving up keep it polling.
 */
package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.network.TcpDiagnostics
import com.evvelin.xcertplay.network.TunTeardown
import com.evvelin.xcertplay.network.WirelessHotspotBackend
import com.evvelin.xcertplay.network.WirelessHotspotInfo
import java.io.File

/** Watches wireless startup progress; resets retry counts when TCP appears. */
internal class WirelessWatchdogTask(
    val controller: CarPlayController,
    val generation: Int,
    val recovery: WirelessNoTcpRecovery,
    val isHost: Boolean,
    val iface: String,
    val tcpBefore: TcpConnections,
    val tcpBeforeIpv6: TcpConnections,
    val hotspotInfo: WirelessHotspotInfo
) : Runnable {

    override fun run() {
        // Insertion-ordered set of ARP IPs already reported, so each station is logged once; any
        // entry also counts as proof of a join.
        val announcedIps = LinkedHashSet<String>()
        // Starts at -1 so the first positive station count always differs and is logged.
        var lastClientCount = -1
        // forceTries caps the forced CarPlay requests at 10; joinedAt and lastForceAt time them
        // and stay 0 until the first join.
        var forceTries = 0
        var joinedAt = 0L
        var lastForceAt = 0L
        while (!controller.isStaleWirelessRun(generation)) {
            // An interrupt ends the task silently, without a tcp-accept or failure log.
            try { Thread.sleep(500L) } catch (e: InterruptedException) { return }
            // Checked again after the sleep, so a run that went stale while sleeping does no more
            // work.
            if (controller.isStaleWirelessRun(generation)) return
            // Read on every tick rather than captured once, so only accepts above the current
            // baseline count as this run's TCP.
            val acceptBaseline = controller.wirelessAcceptBaseline
            val now = android.os.SystemClock.elapsedRealtime()
            if (CarPlayVpnService.acceptedConnections.get() > acceptBaseline) {
                // Prefers the service's recorded accept time and falls back to now when none was
                // recorded (0 or less).
                val trueAt = CarPlayVpnService.lastAcceptAtElapsed.takeIf { it > 0L } ?: now
                var failureSummary: String?
                synchronized(recovery) {
                    failureSummary = recovery.lastStep?.let {
                        // With firstStallAt 10000 and trueAt 25000 this reports 15 s; a negative
                        // firstStallAt means no stall was recorded, so it reports 0.
                        val stalledMs = if (recovery.firstStallAt >= 0L) trueAt - recovery.firstStallAt else 0L
                        "recovered by=${it.tag} after ${stalledMs / 1000} s " +
                            "(startupRetries=${recovery.retries})"
                    } ?: "recovered by=none (first try)"
                    // Resetting and marking the run ended inside the same lock lets other users of
                    // that monitor see both changes together.
                    recovery.resetAll(); recovery.runEnded = true
                }
                val family = CarPlayVpnService.lastAcceptFamily
                controller.stage280(
                    "tcp-accept",
                    "family=" + family + " port=" + controller.airPlayPortInUse +
                        " afterRunMs=" + (trueAt - controller.wirelessRunStartedAt) + " " + failureSummary
                )
                // A TCP accept ends the watchdog; no recovery step runs afterwards.
                break
            }
            if (!isHost) {
                // Report each new complete ARP entry on the hotspot interface once.
                val stationSeen = runCatching {
                    // Columns are IP, HW type, flags, HW address, mask and device; flag 0x2 marks
                    // a complete entry. A read or parse failure yields an empty list.
                    File("/proc/net/arp").readLines().drop(1)
                        .map { it.trim().split(Regex("\\s+")) }
                        .filter { it.size >= 6 && it[2] == "0x2" && it[5] == iface }
                        .map { cols -> cols[0] to cols[3] }
                }.getOrDefault(emptyList())
                for ((ip, hw) in stationSeen) {
                    // add returns false for an IP already reported, which skips it.
                    if (!announcedIps.add(ip)) continue
                    val mac = hw.split(':')
                    // "aa:bb:cc:dd:ee:ff" becomes "xx:xx:xx:xx:xx:ff"; anything not split into six
                    // parts is logged as "redacted".
                    val masked = if (mac.size == 6) "xx:xx:xx:xx:xx:" + mac[5] else "redacted"
                    controller.stage280("station-seen", "ip=" + ip + " mac=" + masked + " iface=" + iface + " source=arp")
                }
            }
            val ap = controller.hotspot
            // Null when this device is the host, there is no hotspot, or the client query throws.
            val count = if (isHost || ap == null) null else runCatching { ap.associatedClients() }.getOrNull()
            // Only a change to a positive count is logged. A drop to 0 leaves lastClientCount
            // unchanged, so going 2, 0, 2 logs once.
            if (count != null && count != lastClientCount && count > 0) {
                lastClientCount = count
                controller.stage280("station-seen", "count=$count iface=$iface source=ap-station-list")
            }
            // The iPhone counts as joined once it shows up in ARP or the station list,
            // or the control plane / mDNS has seen it.
            val looksDead = announcedIps.isEmpty() && (count ?: 0) <= 0 &&
                !controller.wirelessResolvedSeen &&
                (if (isHost) !controller.peerAskedForAirPlay else !controller.peerQuerySeen)
            val sawAliveTraffic = !looksDead
            // Called on every live tick, not only on the first.
            if (sawAliveTraffic) recovery.onJoined(now)
            // While the iAP2 control loop runs, ask for CarPlay up to 10 times,
            // 3 s apart, before falling back to the recovery ladder.
            val forceCtrl = controller.wirelessControl
            // While this phase is active, continue skips recovery.poll. The ladder is consulted
            // only once 10 tries are used, the control loop stops, or the join evidence
            // disappears.
            if (sawAliveTraffic && forceCtrl != null && forceCtrl.looping && forceTries < 10) {
                if (joinedAt == 0L) joinedAt = now
                // The first try waits 3 s after the join and each later try 3 s after the previous
                // one. A join at 1000 ms gives tries at or after 4000 ms, then 7000 ms, and so on;
                // joinedAt is never reset.
                val reference = if (forceTries == 0) joinedAt else lastForceAt
                if (now >= reference + 3000L) {
                    forceTries++
                    val asked = controller.wirelessControl?.let { c ->
                        if (c.looping) { c.resendRequested.set(true); true } else false
                    } ?: false
                    // The reannounce result, or "no Bonjour", is only logged.
                    val bonjourState = controller.bonjour?.reannounce() ?: "no Bonjour"
                    controller.debugLog(
                        "wireless: step39 force carplay try=$forceTries/10 " +
                            "asked=$asked bonjour=$bonjourState " +
                            "carPlayAnnounced=${controller.wirelessControl?.carPlayAnnounced} " +
                            "sinceJoin=${now - joinedAt}ms (#289)",
                        true
                    )
                    ConnectionLog.note(ConnectionLog.Layer.IAP2, "step39-force", "try=$forceTries")
                    lastForceAt = now
                }
                continue
            }
            // A null decision means nothing to do this tick; the predicate lets the recovery skip
            // steps the controller cannot run.
            val decision = recovery.poll(now) { step -> controller.isRecoveryStepAvailable(step) } ?: continue
            // Evidence tags joined with "+", for example "arp+mdns", plus TCP deltas against the
            // snapshots passed in.
            val joinedBy = "joinedBy=" + listOfNotNull(
                "arp".takeIf { announcedIps.isNotEmpty() },
                "ap".takeIf { (count ?: 0) > 0 },
                "ctrl-resolved".takeIf { controller.wirelessResolvedSeen },
                "mdns".takeIf { controller.peerQuerySeen }
            ).joinToString("+") +
                " iPhoneAskedAirPlay=" + controller.peerAskedForAirPlay +
                " tcp=" + TcpDiagnostics.delta(tcpBefore) +
                " ipv6=" + TcpDiagnostics.deltaIpv6(tcpBeforeIpv6)
            when (decision) {
                is WirelessNoTcpRecovery.Decision.Retry -> {
                    // Tags of steps the recovery passed over, appended only when there are any.
                    val skipped = if (decision.skipped.isEmpty()) "" else
                        " skipped=" + decision.skipped.joinToString(",") { it.tag }
                    controller.debugLog(
                        "wireless: startupFailure=${WirelessNoTcpRecovery.StartupFailure.FIRST_TCP_TIMEOUT} " +
                            "startupRetries=${decision.retry}/${WirelessNoTcpRecovery.MAX_STARTUP_RETRIES} " +
                            "generation=$generation step=${decision.step.tag} trigger=${decision.trigger} " +
                            (if (decision.step.inPlace) "in place" else "restarting when the teardown is done (cap 2000ms)") +
                            " (${decision.step.label})" + skipped + " " + joinedBy,
                        true
                    )
                    ConnectionLog.note(
                        ConnectionLog.Layer.WIFI,
                        "first-tcp-timeout",
                        "retry=${decision.retry} step=${decision.step.tag}"
                    )
                    // IAP2_RESEND and BLUETOOTH_CYCLE act in place; FAMILY_TOGGLE and WIFI_BOUNCE
                    // call restartWireless.
                    when (decision.step) {
                        WirelessNoTcpRecovery.Step.IAP2_RESEND -> {
                            // Tear down Bonjour, publish it again and ask over iAP2 once more.
                            controller.bonjour?.let {
                                // The field is cleared before close, and a close failure is logged
                                // rather than thrown, so the IPv6 teardown and republish still
                                // run.
                                controller.bonjour = null
                                runCatching { it.close() }.onFailure { t -> controller.debugLog("Bonjour teardown failed", t) }
                                controller.debugLog("wireless: stage=bonjour-goodbye ${it.lastGoodbye}", true)
                            }
                            controller.bonjourIpv6?.let {
                                controller.bonjourIpv6 = null
                                runCatching { it.close() }.onFailure { t -> controller.debugLog("Bonjour IPv6 teardown failed", t) }
                            }
                            // Republishes only while this generation is still current.
                            if (!controller.isStaleWirelessRun(generation)) {
                                runCatching { controller.republishBonjour?.invoke() }.onFailure { t ->
                                    controller.debugLog("wireless: stage=bonjour-announced again failed " + t.javaClass.simpleName, true)
                                }
                            }
                            // Sets resendAsked, whereas the force phase and BLUETOOTH_CYCLE set
                            // resendRequested.
                            val asked = controller.wirelessControl?.let { c ->
                                if (c.looping) { c.resendAsked.set(true); true } else false
                            } ?: false
                            controller.debugLog(
                                "wireless: stage=iap2-nudge asked=$asked carPlayAnnounced=${controller.wirelessControl?.carPlayAnnounced}",
                                true
                            )
                        }
                        WirelessNoTcpRecovery.Step.BLUETOOTH_CYCLE -> {
                            // The link is kept: only re-announce Bonjour and ask again.
                            val bonjour = controller.bonjour
                            val reann = bonjour?.reannounce() ?: "no Bonjour"
                            val asked = controller.wirelessControl?.let { c ->
                                if (c.looping) { c.resendRequested.set(true); true } else false
                            } ?: false
                            controller.debugLog(
                                "wireless: stage=bt-keep-handoff asked=$asked bonjour=$reann " +
                                    "carPlayAnnounced=${controller.wirelessControl?.carPlayAnnounced} " +
                                    "(#289: link kept)",
                                true
                            )
                        }
                        WirelessNoTcpRecovery.Step.FAMILY_TOGGLE -> {
                            // The toggle flag and the current link mode are set before the
                            // restart.
                            controller.familyToggleOnRestart.set(true)
                            controller.preferNextWifiMode = controller.linkModeInUse
                            controller.restartWireless(WirelessNoTcpRecovery.Step.FAMILY_TOGGLE)
                        }
                        WirelessNoTcpRecovery.Step.WIFI_BOUNCE -> {
                            // Arm the Wi-Fi bounce for this hotspot's credentials, then restart.
                            controller.wifiBounceOnClose = true
                            // Fingerprint of this hotspot's SSID and passphrase, stored alongside
                            // the bounce flag.
                            controller.wifiBounceFingerprint =
                                WifiCredentialQr.fingerprint(hotspotInfo.ssid, hotspotInfo.passphrase)
                            // Only for a Wi-Fi Direct hotspot on API 29 or later are the
                            // credentials handed to TunTeardown.next.
                            if (hotspotInfo.backend == WirelessHotspotBackend.WIFI_P2P &&
                                RealApi.SDK_INT >= 29
                            ) {
                                TunTeardown.next = hotspotInfo.ssid to hotspotInfo.passphrase
                            }
                            controller.preferNextWifiMode = controller.linkModeInUse
                            controller.restartWireless(WirelessNoTcpRecovery.Step.WIFI_BOUNCE)
                        }
                    }
                }
                is WirelessNoTcpRecovery.Decision.GiveUp -> {
                    // Stop retrying but keep listening for the iPhone.
                    controller.noTcpResultGeneration = generation
                    val skipped = if (decision.skipped.isEmpty()) "" else
                        " skipped=" + decision.skipped.joinToString(",") { it.tag }
                    controller.debugLog(
                        "wireless: startupFailure=${WirelessNoTcpRecovery.StartupFailure.FIRST_TCP_TIMEOUT} " +
                            "startupRetries=${decision.retries}/${WirelessNoTcpRecovery.MAX_STARTUP_RETRIES} " +
                            "generation=$generation trigger=${decision.trigger} " +
                            "result=${ConnectionError.codeOf(SetupProblem.WIRELESS_JOINED_NO_TCP)} " +
                            "(iPhone did not open the connection; not retrying, still listening)" +
                            skipped + " " + joinedBy,
                        true
                    )
                    ConnectionLog.note(
                        ConnectionLog.Layer.WIFI,
                        "first-tcp-timeout",
                        "result=WL-36-NO-TCP retries=${decision.retries}"
                    )
                    // Reports waiting-for-Wi-Fi only if the active state was never reported.
                    if (!controller.wirelessActiveReported.get()) {
                        controller.onStatus(controller.waitingForWifi(true))
                    }
                }
            }
            // After a restart step the task returns. Giving up and in-place steps keep looping, so
            // a later accept is still logged as tcp-accept.
            if (decision is WirelessNoTcpRecovery.Decision.Retry && !decision.step.inPlace) return
        }
    }

}
