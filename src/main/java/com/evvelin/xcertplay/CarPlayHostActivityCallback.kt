/*
 * Turns status reports from a connection attempt into progress state, screen text, setup problems
 * and retry decisions for CarPlayHostActivity, and forwards debug lines for CarPlayController. A
 * status first updates the shared ConnectionProgress state under its lock, then the hotspot card,
 * the status text and the shown problem or stage. For a Failed status it then classifies the
 * message to choose between stopping wireless retries and calling reconnectAfterLoss. Counters
 * kept on the activity (bluetoothFailures, wirelessCertainFailures) carry across calls and are
 * reset only when a wireless session reports running or active.
 */
package com.evvelin.xcertplay

import android.util.Log
import android.view.View
import com.carup.car.R
import com.renbedor.v11.P2pRecovery
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.SetupProblem
import com.evvelin.xcertplay.orchestration.WirelessRetryCap
import java.util.Locale

/**
 * One function object serving two roles, chosen by kind: 0 handles a CarPlayStatus for a
 * CarPlayHostActivity owner, and any other value handles a debug message for a CarPlayController
 * owner. The generation captured at construction is compared against the owner's current
 * generation, so a callback from an older run becomes a no-op. The owner and value are cast to the
 * types that kind expects; passing other types throws ClassCastException.
 */
internal class CarPlayHostActivityCallback(
    private val owner: Any,
    private val generation: Int,
    private val kind: Int
) : (Any?) -> Any? {
    /**
     * Both branches return Unit, so callers get no result to use.
     */
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            0 -> {
                val activity = owner as CarPlayHostActivity
                val status = value as CarPlayStatus

                // A restart bumps restartGeneration, so statuses still arriving from the previous
                // attempt are dropped here before they touch progress, text or counters.
                if (generation != activity.restartGeneration) return Unit
                val progress = ConnectionProgress
                val wirelessEnabled = activity.wirelessEnabled
                // The read of ConnectionProgress.state and the later progress.set happen under one
                // lock on ConnectionProgress, making this read-modify-write atomic with respect to
                // other code that locks the same object.
                synchronized(progress) {
                    var state = ConnectionProgress.state
                    val now = ConnectionProgress.clock()
                    val newEvidence = QrBitmap.ofStatus(wirelessEnabled, status)
                    // While connected, ordinary statuses must not pull the phase back to
                    // connecting; only WaitingForIphoneReconnect is allowed to fall into the
                    // branch below and change the phase.
                    if (state.phase == ConnectionProgress.Phase.CONNECTED &&
                        status !is CarPlayStatus.WaitingForIphoneReconnect
                    ) {
                        // Already connected: only record evidence not seen yet.
                        if (state.wireless == wirelessEnabled && !state.evidence.containsAll(newEvidence)) {
                            // Evidence is added only when the transport (wired or wireless)
                            // matches the connected state, so evidence from the other transport
                            // never mixes into this session.
                            progress.set(state.copy(evidence = state.evidence + newEvidence))
                        }
                    } else {
                        val statusStep = QrBitmap.forStatus(wirelessEnabled, status)
                        // A status that maps to no step and yields no evidence leaves the progress
                        // state untouched.
                        if (statusStep != null || newEvidence.isNotEmpty()) {
                            val phase = state.phase
                            // Idle, stuck or a switch between wired and wireless starts a new attempt.
                            val fresh = phase == ConnectionProgress.Phase.IDLE ||
                                phase == ConnectionProgress.Phase.STUCK ||
                                state.wireless != wirelessEnabled
                            if (fresh) {
                                // The new attempt carries over only fps, hevc and waitReason from
                                // the old state; every other field takes the State constructor's
                                // value, so evidence, step and flags start again.
                                state = ConnectionProgress.State(
                                    phase = ConnectionProgress.Phase.CONNECTING,
                                    wireless = wirelessEnabled,
                                    startedAt = now,
                                    stepSince = now,
                                    fps = state.fps,
                                    hevc = state.hevc,
                                    waitReason = state.waitReason,
                                )
                            }
                            val evidence = state.evidence + newEvidence
                            val route = QrBitmap.route(state.route, newEvidence)
                            // The status step falls back to 1 when the status maps to none, and
                            // the previous step is taken as 1 for a fresh attempt. For example, a
                            // fresh attempt with no status step passes 1 and 1, and the step comes
                            // only from the wireless flag, evidence and route.
                            val current = ConnectionSteps.current(
                                wirelessEnabled,
                                evidence,
                                route,
                                statusStep ?: 1,
                                if (fresh) 1 else state.step
                            )
                            val reconnect = status is CarPlayStatus.WaitingForIphoneReconnect
                            // RECONNECTING is entered only for WaitingForIphoneReconnect, and only
                            // when the state is already reconnecting or is marked automatic. Once
                            // RECONNECTING, any later status here keeps that phase; otherwise the
                            // phase becomes CONNECTING. For example, a reconnect wait while
                            // CONNECTED and not automatic yields CONNECTING.
                            val nextPhase = if (reconnect &&
                                (state.phase == ConnectionProgress.Phase.RECONNECTING || state.automatic)
                            ) {
                                ConnectionProgress.Phase.RECONNECTING
                            } else {
                                state.phase.takeIf { it == ConnectionProgress.Phase.RECONNECTING }
                                    ?: ConnectionProgress.Phase.CONNECTING
                            }
                            // stepSince keeps its old time only when the step is unchanged within
                            // the same attempt, so it measures how long the current step has
                            // lasted. waited stays true once any reconnect wait was seen. handled
                            // and wifiCardShown are cleared on a fresh attempt.
                            progress.set(
                                state.copy(
                                    phase = nextPhase,
                                    step = current,
                                    stepSince = if (current == state.step && !fresh) state.stepSince else now,
                                    waited = state.waited || reconnect,
                                    handled = if (fresh) null else state.handled,
                                    wifiCardShown = if (fresh) false else state.wifiCardShown,
                                    evidence = evidence,
                                    route = route
                                )
                            )
                        }
                    }
                }
                // The hotspot card is updated only in wireless mode; statuses not listed below
                // leave it as it was.
                if (activity.wirelessEnabled) {
                    val hotspot: CarPlayHostActivity.HotspotStatus? = when {
                        status == CarPlayStatus.StartingHotspot -> {
                            // StartingHotspot clears the SSID, band, channel and backend left by
                            // any earlier hotspot.
                            CarPlayHostActivity.HotspotStatus(activity.getString(R.string.starting), null, null, null, null)
                        }
                        status is CarPlayStatus.HotspotReady -> {
                            // HotspotReady is the only status that fills in the network details;
                            // the later cases copy the current card and replace only its first
                            // field, keeping these details.
                            CarPlayHostActivity.HotspotStatus(
                                activity.getString(R.string.ready),
                                status.ssid,
                                status.band,
                                status.channel,
                                status.backend
                            )
                        }
                        status == CarPlayStatus.WaitingForPairedIphone -> {
                            activity.hotspotStatus.copy(activity.getString(R.string.waiting_for_paired_iphone))
                        }
                        status == CarPlayStatus.ConnectingBluetooth -> {
                            activity.hotspotStatus.copy(activity.getString(R.string.connecting_bluetooth))
                        }
                        status == CarPlayStatus.RunningWireless -> {
                            activity.hotspotStatus.copy(activity.getString(R.string.running))
                        }
                        status == CarPlayStatus.WirelessActive -> {
                            activity.hotspotStatus.copy(activity.getString(R.string.active))
                        }
                        status == CarPlayStatus.AttachingNetwork -> {
                            activity.hotspotStatus.copy(activity.getString(R.string.starting_airplay_service))
                        }
                        status is CarPlayStatus.Failed -> {
                            activity.hotspotStatus.copy(activity.getString(R.string.error))
                        }
                        else -> null
                    }
                    if (hotspot != null) {
                        activity.hotspotStatus = hotspot
                    }
                }
                // A CarPlayStatus subtype without its own text here shows the host's friendly text.
                val text = when (status) {
                    CarPlayStatus.DiscoveringMfi -> activity.getString(R.string.preparing_mfi_authentication)
                    CarPlayStatus.WaitingForMfi -> activity.getString(R.string.waiting_for_mfi_coprocessor)
                    CarPlayStatus.RequestingMfiPermission -> activity.getString(R.string.requesting_mfi_usb_permission)
                    CarPlayStatus.MfiReady -> activity.getString(R.string.mfi_authentication_ready)
                    CarPlayStatus.StartingHotspot -> activity.getString(R.string.starting_wireless_hotspot)
                    is CarPlayStatus.SwitchingBluetoothRoute -> {
                        activity.bluetoothRouteSwitchText(status)
                    }
                    is CarPlayStatus.SwitchingWifiLink -> {
                        // The delay is converted with toInt before being put into the message.
                        val seconds = status.afterSeconds.toInt()
                        // With no previous mode known, the generic auto label takes its place.
                        val from = status.from?.let { activity.hotspotModeLabel(it) }
                            ?: activity.getString(R.string.auto_value)
                        activity.getString(
                            R.string.wl_switched_link,
                            seconds,
                            from,
                            activity.hotspotModeLabel(status.to)
                        )
                    }
                    is CarPlayStatus.HotspotReady -> {
                        // Channel 0 is shown with the auto label rather than the number; any other
                        // channel, such as 36, is shown as its digits.
                        val channel = if (status.channel == 0) {
                            activity.getString(R.string.auto_value)
                        } else {
                            status.channel.toString()
                        }
                        activity.getString(
                            R.string.status_hotspot_ready,
                            status.backend,
                            status.ssid,
                            status.band,
                            channel
                        )
                    }
                    // A reconnect wait shows the same text as waiting for the paired phone.
                    CarPlayStatus.WaitingForPairedIphone,
                    is CarPlayStatus.WaitingForIphoneReconnect -> {
                        activity.getString(R.string.waiting_for_paired_iphone)
                    }
                    CarPlayStatus.ConnectingBluetooth -> activity.getString(R.string.connecting_bluetooth)
                    CarPlayStatus.RunningWireless -> activity.getString(R.string.wireless_carplay_control_running)
                    CarPlayStatus.WirelessActive -> activity.getString(R.string.wireless_carplay_active)
                    CarPlayStatus.DiscoveringIphone -> activity.getString(R.string.discovering_iphone)
                    CarPlayStatus.WaitingForIphone -> {
                        activity.getString(R.string.waiting_for_iphone_over_usb)
                    }
                    CarPlayStatus.RequestingIphonePermission -> {
                        activity.getString(R.string.requesting_iphone_usb_permission)
                    }
                    CarPlayStatus.WaitingForReenumeration -> {
                        activity.getString(R.string.status_waiting_reenumeration)
                    }
                    CarPlayStatus.SelectingConfiguration -> {
                        activity.getString(R.string.selecting_carplay_configuration)
                    }
                    CarPlayStatus.OpeningDataPaths -> {
                        activity.getString(R.string.opening_usb_data_paths)
                    }
                    CarPlayStatus.Pairing -> activity.getString(R.string.pairing_with_iphone)
                    CarPlayStatus.WaitingForIphoneTrust -> {
                        activity.getString(R.string.setup_trust_pending_title)
                    }
                    CarPlayStatus.WaitingForIphoneUnlock -> {
                        activity.getString(R.string.setup_iphone_locked_title)
                    }
                    is CarPlayStatus.WaitingForIphoneWifi -> {
                        activity.getString(R.string.wait_iphone_wifi)
                    }
                    CarPlayStatus.ConnectingControl -> {
                        activity.getString(R.string.connecting_iap2_control)
                    }
                    CarPlayStatus.AttachingNetwork -> {
                        // The same status names a different step per transport: the streaming
                        // service in wireless mode, the NCM link in wired mode.
                        if (activity.wirelessEnabled) {
                            activity.getString(R.string.starting_airplay_service)
                        } else {
                            activity.getString(R.string.status_attaching_ncm)
                        }
                    }
                    CarPlayStatus.RunningControl -> {
                        activity.getString(R.string.carplay_control_running)
                    }
                    CarPlayStatus.ControlEnded -> {
                        activity.getString(R.string.carplay_control_window_ended)
                    }
                    is CarPlayStatus.Failed -> {
                        activity.getString(R.string.status_failed, status.message)
                    }
                    else -> activity.friendlyStatus(status)
                }
                // waitedMs below is derived from waitingForIphoneSince as it stands after this
                // call.
                activity.noteSetupStatus(status)
                // Zero in waitingForIphoneSince means no wait is running, giving 0 ms. For
                // example, since=100_000 and a clock of 118_000 gives 18_000 ms, which passes the
                // 15 s threshold below.
                val waitedMs = if (activity.waitingForIphoneSince != 0L) {
                    android.os.SystemClock.elapsedRealtime() -
                        activity.waitingForIphoneSince
                } else {
                    0L
                }
                // The block is wrapped in run so the unconfirmed-join case can show its own
                // problem and leave with return@run, skipping the generic problem and stage
                // display.
                run {
                    val problem = when (status) {
                        CarPlayStatus.WaitingForIphone -> {
                            // No iPhone on USB is only reported after 15 s of waiting.
                            if (waitedMs >= 15_000L) SetupProblem.NO_IPHONE_ON_USB else null
                        }
                        CarPlayStatus.RequestingIphonePermission ->
                            SetupProblem.USB_PERMISSION_PENDING
                        CarPlayStatus.WaitingForIphoneTrust ->
                            SetupProblem.IPHONE_TRUST_PENDING
                        CarPlayStatus.WaitingForIphoneUnlock ->
                            SetupProblem.IPHONE_LOCKED
                        is CarPlayStatus.WaitingForIphoneWifi -> when (status.joinedHotspot) {
                            false -> SetupProblem.IPHONE_NOT_ON_WIFI
                            true -> if (status.noTcp) {
                                SetupProblem.WIRELESS_JOINED_NO_TCP
                            } else {
                                SetupProblem.IPHONE_ON_WIFI_NO_CARPLAY
                            }
                            null -> if (status.noTcp) {
                                // Joined state unknown, but no TCP connection arrived.
                                activity.showProblem(
                                    SetupProblem.WIRELESS_JOINED_NO_TCP,
                                    "[WIFI_JOIN_UNCONFIRMED]"
                                )
                                return@run
                            } else {
                                null
                            }
                        }
                        else -> null
                    }
                    // A matched problem takes precedence over the stage text. A wired Failed
                    // status shows no stage here, because the failure handling below decides what
                    // to show.
                    if (problem != null) {
                        activity.showProblem(problem, null)
                    } else if (status !is CarPlayStatus.Failed || activity.wirelessEnabled) {
                        activity.showStage(activity.friendlyStatus(status))
                    }
                }
                // Failed statuses go through, in order: Wi-Fi reset, lost pairing, then Bluetooth
                // counting, classification and the retry-or-stop decision. The first two cases end
                // handling without retrying.
                if (status is CarPlayStatus.Failed) {
                    if (status.wifiResetRequired) {
                        // Offer the Wi-Fi recovery button.
                        activity.wifiRecoveryButton?.visibility = View.VISIBLE
                    } else if (status.message.contains("no longer paired", ignoreCase = true)) {
                        // The saved pairing is gone: go back to the chooser.
                        activity.appendLog("Saved iPhone is no longer paired; choosing again")
                        activity.showDiPlayHome("reconnect")
                    } else {
                        activity.wifiRecoveryButton?.visibility = View.GONE
                    if (status.message.contains("RFCOMM", ignoreCase = true) ||
                        status.message.contains("socket might closed", ignoreCase = true)
                    ) {
                        // This count is not reset on later failures of another kind; only a
                        // running or active wireless session resets it, so three matching failures
                        // across attempts reveal the repair button.
                        activity.bluetoothFailures += 1
                    }
                    activity.bluetoothRepairButton?.visibility = if (activity.bluetoothFailures >= 3) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    // Classify known wireless failures before deciding to retry.
                    var stopReason: SetupProblem? = null
                    // Checks run in order and the first match wins. A message that matches none,
                    // or that says the phone timed out with Wi-Fi details not sent, leaves
                    // stopReason null and goes to the consecutive-failure counter below.
                    if (activity.wirelessEnabled) {
                        val message = status.message ?: ""
                        stopReason = when {
                            com.evvelin.xcertplay.network.HotspotIpv4
                                .visibleReason(message, null) != null ->
                                SetupProblem.WIRELESS_RETRIES_STOPPED
                            message.contains(
                                "The system hotspot is on and Android 8-9 lets Free Auto neither read nor change it"
                            ) ->
                                SetupProblem.SYSTEM_HOTSPOT_LOCKED
                            message.contains(
                                "The car's Bluetooth does not let apps open RFCOMM and no USB Bluetooth dongle is plugged in"
                            ) ->
                                SetupProblem.CAR_BT_NO_RFCOMM
                            message.contains(
                                "The iPhone joined the car's Wi-Fi but did not open the CarPlay connection (FIRST_TCP_TIMEOUT)"
                            ) -> SetupProblem.WIRELESS_JOINED_NO_TCP
                            message.contains("The iPhone did not open wireless CarPlay in time") &&
                                message.contains("Wi-Fi details sent=false") ->
                                null
                            // For a timeout where the Wi-Fi details were sent, the reported join
                            // state picks between joined-but-no-session and never joined.
                            message.contains("The iPhone did not open wireless CarPlay in time") ->
                                if (message.contains("on the car's Wi-Fi=true")) {
                                    SetupProblem.WIRELESS_JOINED_NO_CARPLAY
                                } else {
                                    SetupProblem.WIRELESS_NEVER_JOINED
                                }
                            else -> null
                        }
                    }
                    // Only failures that matched none of the classifications above are counted; a
                    // classified failure leaves the counter as it was.
                    if (activity.wirelessEnabled && stopReason == null) {
                        // Count consecutive failures matching the known-certain
                        // patterns; three in a row stop the retries.
                        val lower = status.message?.lowercase(Locale.ROOT)
                        // The message is lowercased with Locale.ROOT before matching, so an entry
                        // in WirelessRetryCap.CERTAIN matches only if it is written in lowercase.
                        val certain = lower != null &&
                            WirelessRetryCap.CERTAIN.any { lower.contains(it) }
                        // Any non-matching failure resets the run to 0. For example, matching,
                        // matching, other, matching leaves the count at 1, not 3.
                        activity.wirelessCertainFailures =
                            if (certain) activity.wirelessCertainFailures + 1 else 0
                        if (certain) {
                            // The log line carries only the first 120 characters of the message.
                            activity.appendLog(
                                "wireless certain failure ${activity.wirelessCertainFailures} of 3 (#271): " +
                                    status.message.take(120)
                            )
                        }
                        if (activity.wirelessCertainFailures >= 3) {
                            stopReason = SetupProblem.WIRELESS_RETRIES_STOPPED
                        }
                    }
                    // When a reason is set, reconnectAfterLoss is never called for this failure;
                    // the problem is shown with its third argument true, and P2pRecovery is told
                    // about the failure.
                    if (stopReason != null) {
                        // No automatic retry: show the specific cause instead.
                        activity.appendLog(
                            "wireless setup stopped (" + stopReason + "); not retrying by itself"
                        )
                        Log.i("xcertplay-usb", "wireless setup stopped (" + stopReason + "); not retrying by itself")
                        activity.showProblem(stopReason, status.message, true)
                        P2pRecovery.onWirelessFailure(activity, stopReason, status.message)
                        // At most one hotspot receiver is registered per activity, because
                        // registration happens only while hotspotStateReceiver is null.
                        if (stopReason ==
                            SetupProblem.SYSTEM_HOTSPOT_LOCKED &&
                            activity.hotspotStateReceiver == null
                        ) {
                            // Watch the hotspot state while this problem is shown.
                            val receiver = object : android.content.BroadcastReceiver() {
                                override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
                                    // A broadcast without the state extra is read as
                                    // WIFI_AP_STATE_FAILED, so it takes the bring-to-front path
                                    // below.
                                    val state = intent.getIntExtra(
                                        android.net.wifi.WifiManager.EXTRA_WIFI_AP_STATE,
                                        android.net.wifi.WifiManager.WIFI_AP_STATE_FAILED,
                                    )
                                    if (state == android.net.wifi.WifiManager.WIFI_AP_STATE_DISABLED) {
                                        // Hotspot turned off: clear the problem and recheck shortly.
                                        activity.clearProblem()
                                        // Removing the pending recheck first leaves a single
                                        // recheck 1.5 s after the latest disable broadcast, even
                                        // if several arrive.
                                        activity.mainHandler.removeCallbacks(activity.hotspotRecheck)
                                        activity.mainHandler.postDelayed(activity.hotspotRecheck, 1_500)
                                        return
                                    }
                                    // Any hotspot state other than disabled brings the app's
                                    // launch activity to the front in a new task, then calls
                                    // wakeAndEvaluate.
                                    activity.startActivity(
                                        activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                                            ?.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                                    )
                                    activity.wakeAndEvaluate()
                                }
                            }
                            // If registration throws, the field stays null, so the next
                            // SYSTEM_HOTSPOT_LOCKED failure tries to register again.
                            val registered = runCatching {
                                activity.registerReceiver(
                                    receiver,
                                    android.content.IntentFilter(
                                        "android.net.wifi.WIFI_AP_STATE_CHANGED",
                                    ),
                                )
                            }
                            if (registered.isSuccess) {
                                activity.hotspotStateReceiver = receiver
                            }
                        }
                    } else activity.reconnectAfterLoss(
                        text,
                        if (activity.wirelessEnabled) {
                            // Wireless mode passes no wired problem to reconnectAfterLoss; wired
                            // mode derives one from the failure message.
                            null
                        } else {
                            activity.wiredProblem(status.message)
                        },
                        status.message
                    )
                    }
                } else if (status is CarPlayStatus.RunningWireless || status is CarPlayStatus.WirelessActive) {
                    // A working wireless session clears both failure runs, so later counts start
                    // again from zero.
                    activity.bluetoothFailures = 0
                    activity.wirelessCertainFailures = 0
                    activity.bluetoothRepairButton?.visibility = View.GONE
                    // A connection made with the quick-switch override worked;
                    // remember that choice.
                    if (status is CarPlayStatus.WirelessActive) {
                        val shownNow =
                            com.evvelin.xcertplay.orchestration.WirelessLinkMemory.current
                        val chosen = com.evvelin.xcertplay.orchestration
                            .WirelessLinkMemory.current?.mode
                        val override =
                            com.evvelin.xcertplay.orchestration
                                .WirelessLinkMemory.overrideForThisConnection
                        // The override is saved only when the mode recorded as current equals it,
                        // meaning the connection used the override. It is cleared afterwards even
                        // if prefs returned null and nothing was saved.
                        if (override != null && chosen == override) {
                            com.evvelin.xcertplay.orchestration.WirelessLinkMemory
                                .prefs(activity)?.edit()
                                ?.putString("remembered_quick_switch", override.name)
                                ?.apply()
                            com.evvelin.xcertplay.orchestration
                                .WirelessLinkMemory.overrideForThisConnection = null
                            activity.appendLog(
                                "quick switch worked: $chosen is remembered for this head unit " +
                                    "(automatic mode tries it first)"
                            )
                        }
                    }
                } else if (status is CarPlayStatus.SwitchingBluetoothRoute) {
                    val text = activity.bluetoothRouteSwitchText(status)
                    // The same text shown in the status line is recorded as handled on the
                    // progress state.
                    progress.handled(text)
                    activity.appendLog(
                        "wireless: ${status.code} ${status.from} unavailable (${status.evidence}); using ${status.to}"
                    )
                } else if (status is CarPlayStatus.SwitchingWifiLink) {
                    val seconds = status.afterSeconds.toInt()
                    val from = status.from?.let { activity.hotspotModeLabel(it) }
                        ?: activity.getString(R.string.auto_value)
                    // The text is built the same way as for the status line above, so
                    // progress.handled receives exactly what was shown.
                    val text = activity.getString(
                        R.string.wl_switched_link,
                        seconds,
                        from,
                        activity.hotspotModeLabel(status.to),
                    )
                    progress.handled(text)
                    activity.appendLog(
                        "wireless: ${status.evidence}; switching " +
                            "${status.from} -> ${status.to}"
                    )
                }
                Unit
            }
            else -> {
                // Any kind other than 0 lands here.
                val controller = owner as CarPlayController
                val message = value as String
                // Lines from a wireless run that the controller marks stale for this generation
                // are dropped instead of logged.
                if (!controller.isStaleWirelessRun(generation)) {
                    controller.debugLog(message, true)
                }
                Unit
            }
        }
    }
}
