/*
 * Both clients take an iAP2 session through identification, MFi authentication and event
 * subscriptions, then run a receive loop that answers CarPlay control messages until the deadline
 * passes or the channel closes. The wired client also sends a power-source update first, and
 * answers 0x4300 with a 0x4301 that carries a network endpoint. The wireless client answers with
 * Wi-Fi configuration (0x5703) and 0x4301 frames built from its start parameters, and also reacts
 * to 0x4E0D, 0x4E0E and 0x5702. Other threads steer a running loop only through the atomic
 * resendAsked and resendRequested, which the loop checks at the top of each pass. They watch its
 * progress through the volatile carPlayAnnounced and looping. Location and vehicle-status frames
 * go to reporter objects, and every other frame goes to onFrame.
 */
package com.evvelin.xcertplay.transport

import androidx.core.util.ObjectsCompat.Companion.deviceTransportIdentifier
import androidx.core.util.ObjectsCompat.Companion.on5703
import androidx.core.util.ObjectsCompat.Companion.summary
import androidx.core.util.ObjectsCompat.Companion.wirelessCarPlayAvailability

import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.session.Iap2Session
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException
import com.evvelin.xcertplay.mfi.Iap2MfiAuthenticationClient
import com.evvelin.xcertplay.orchestration.ConnectionLog
import com.evvelin.xcertplay.orchestration.WifiCredentialQr
import com.evvelin.xcertplay.orchestration.WifiHandoff

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import com.evvelin.xcertplay.transport.UsbBluetoothHci.accessoryWiFiConfiguration
import com.evvelin.xcertplay.transport.UsbBluetoothHci.carPlayAvailabilitySummary
import com.evvelin.xcertplay.transport.UsbBluetoothHci.carPlayStartSession
import com.evvelin.xcertplay.transport.UsbBluetoothHci.later
import com.evvelin.xcertplay.transport.UsbBluetoothHci.of
import com.evvelin.xcertplay.transport.UsbBluetoothHci.remainingMillis
import com.evvelin.xcertplay.transport.UsbBluetoothHci.requireRemaining
import com.evvelin.xcertplay.transport.UsbBluetoothHci.startSessionSummary
import com.evvelin.xcertplay.transport.UsbBluetoothHci.subscriptions
import com.evvelin.xcertplay.transport.UsbBluetoothHci.wifiConfigurationSummary

/**
 * Wired control client: one run call does the full setup and then stays in the loop. The loop can
 * be nudged from another thread through the two resend fields.
 */
class Iap2WiredControlClient(
    private val session: Iap2Session,
    private val mfi: Iap2MfiAuthenticationClient,
) {

    /** Set once `0x4300` (CarPlay availability) has been received and answered. */
    @Volatile
    var carPlayAnnounced = false
        /**
         * Only run writes this, and it only ever sets it to true. Once true, it stays true for the
         * life of the instance, even across later run calls.
         */
        private set

    /** True while [run] is in its receive loop. */
    @Volatile
    var looping = false
        /**
         * Set just before the loop's try block and cleared in its finally block, so another thread
         * sees true only while frames are being served.
         */
        private set

    /**
     * Endpoint to use for the next `0x4301` resend; null keeps the endpoint currently in use.
     */
    val resendRequested = AtomicReference<Iap2WiredCarPlayEndpoint?>(null)

    /**
     * Asks the loop to resend `0x4301`. Consumed on the next loop pass; only acted on once a
     * start session has already been sent.
     */
    val resendAsked = AtomicBoolean(false)

    /**
     * Runs the wired iAP2 control loop.
     *
     * @param config Identification payloads.
     * @param carPlayEndpoint Endpoint carried by `0x4301` carplay-start-session.
     * @param availableCurrentMilliAmps Charging capacity declared in `0x4202 PowerSourceUpdate`.
     * @param timeoutMillis [NO_TIMEOUT_MILLIS] runs until the channel closes. A finite value starts
     *   one deadline consumed by all setup operations and never resets.
     * @param onFrame receives every frame that is not consumed internally.
     * @param onLog receives progress lines.
     */
    @Throws(Iap2ProtocolException::class)
    fun run(
        config: Iap2IdentificationConfig,
        carPlayEndpoint: Iap2WiredCarPlayEndpoint,
        availableCurrentMilliAmps: Int,
        timeoutMillis: Long = NO_TIMEOUT_MILLIS,
        locationProvider: Iap2LocationProvider? = null,
        vehicleStateProvider: VehicleStatusProvider,
        onFrame: (Iap2Frame) -> Unit,
        onLog: (String) -> Unit,
    ): Iap2WiredControlResult {
        // The value is later written with u16, so it must fit in 16 unsigned bits: 65535 is
        // accepted and 65536 is rejected.
        require(availableCurrentMilliAmps in 0x0000..0xFFFF) {
            "availableCurrentMilliAmps must be in 0..65535"
        }
        // The upper bound of 86,400,000 ms is 24 hours. Zero and negative values are rejected
        // unless they equal NO_TIMEOUT_MILLIS.
        require(timeoutMillis == NO_TIMEOUT_MILLIS || timeoutMillis in 1..86_400_000L) {
            "timeoutMillis must be in 1..86400000 or NO_TIMEOUT_MILLIS"
        }
        val deadline = Iap2ControlDeadline(timeoutMillis)
        // The effective config may have vehicle status switched off by the provider. The log line
        // fires only when that changed the caller's setting.
        val effective = withVehicleStatusFrom(config, vehicleStateProvider)
        if (effective.vehicleStatusEnabled != config.vehicleStatusEnabled) {
            onLog("iap2 no battery reading: not declaring an electric vehicle")
        }
        // Identification, authentication and every setup send draw on the same deadline, so time
        // spent identifying shortens what authentication gets.
        Ch341DeviceMatcher(session).identify(effective, deadline.requireRemaining(), onLog)
        onLog("iap2 identification accepted")

        mfi.run(session, deadline.requireRemaining(), onLog)
        onLog("iap2 authentication accepted")
        // Set only after mfi.run returns without throwing. A failed authentication leaves the flag
        // false because the exception propagates out of run.
        deadline.authenticated = true

        // 0x4202 before subscriptions.
        val powerEndpoint = Iap2Endpoints.POWER_SOURCE_UPDATE
        // The power-source update is built from the endpoint's own field list. Field 0 gets the
        // 16-bit current and field 1 gets the byte 1.
        val powerBuilder = Iap2BodyBuilder(powerEndpoint, null, powerEndpoint.fields, true)
        powerBuilder.u16(0, availableCurrentMilliAmps)
        powerBuilder.u8(1, 1)
        session.send(powerBuilder.build(), deadline.requireRemaining())
        // Subscription frames go out in the order subscriptions() returns them, after the power
        // update, each with whatever time is left on the deadline.
        for (frame in subscriptions()) {
            session.send(frame, deadline.requireRemaining())
        }
        var stage = Iap2WiredControlStage.SUBSCRIBED
        onLog("iap2 power/subscriptions sent")

        val locationReporter = Iap2LocationReporter(locationProvider, onLog)
        val vehicleStatusReporter = Iap2VehicleStatusReporter(vehicleStateProvider, onLog)
        // These two counters end up in every Iap2WiredControlResult the loop returns.
        var unknownFrames = 0
        var startSessionCount = 0
        // System.nanoTime() of the last resend; 0 once its reply window has passed.
        var resendSentAt = 0L
        // Starts as the caller's endpoint. A resend can replace it, and the replacement is then
        // used by later 0x4300 answers too.
        var endpoint = carPlayEndpoint
        looping = true
        try {
            while (true) {
                // getAndSet clears the flag even when no start session has been sent yet. A
                // request made before the first 0x4300 is therefore dropped, not deferred.
                if (resendAsked.getAndSet(false) && startSessionCount > 0) {
                    // resendRequested is read only when a resend actually fires. An endpoint
                    // stored without setting resendAsked waits until the next resend.
                    val requested = resendRequested.getAndSet(null)
                    if (requested != null) {
                        endpoint = requested
                    }
                    send(carPlayStartSession(endpoint), deadline)
                    startSessionCount += 1
                    // Starts the 5-second reply window that the logging after recv measures
                    // against.
                    resendSentAt = System.nanoTime()
                    onLog(
                        "iap2 resend (#282) tx=0x4301 carplay-start-session port=" + endpoint.airPlayPort +
                            " addresses=" + endpoint.ipv6Addresses.size + " total=" + startSessionCount,
                    )
                }
                // Checked before the reporters tick, so no reporter frame is sent once the
                // deadline is used up.
                val remainingMillis = deadline.remainingMillis()
                if (remainingMillis == 0L) {
                    return Iap2WiredControlResult(
                        Iap2WiredControlTerminal.TIMED_OUT,
                        stage,
                        unknownFrames,
                        startSessionCount,
                    )
                }
                // Reporters run every pass, whether or not a frame arrived, and send their output
                // through send, which uses the same deadline.
                locationReporter.tick { frame -> send(frame, deadline) }
                vehicleStatusReporter.tick { frame -> send(frame, deadline) }
                // Reporter timers must fire on their own clock, not only when a frame arrives.
                var wait = locationReporter.pollTimeout(remainingMillis)
                if (vehicleStatusReporter.active) {
                    wait = minOf(wait, 30_000L)
                }
                // The timeout passed to recv is never above 500 ms, so resend flags and reporter
                // timers are checked at least that often. If pollTimeout returns 120, recv waits
                // 120 ms.
                val frame = session.recv(minOf(500L, wait))
                if (frame != null && resendSentAt != 0L) {
                    // Integer division truncates: a frame 1,299,999 ns after the resend logs
                    // "+1ms". Every frame within 5000 ms is logged. The first frame after that
                    // clears resendSentAt and is not logged.
                    val elapsedMillis = (System.nanoTime() - resendSentAt) / 1_000_000L
                    if (elapsedMillis <= 5000L) {
                        onLog(
                            "iap2 resend reply (#282) rx=0x" +
                                frame.messageId.toString(16).padStart(4, '0') + " +" + elapsedMillis + "ms",
                        )
                    } else {
                        resendSentAt = 0L
                    }
                }

                // A null frame means the channel closed, the deadline ran out, or nothing arrived
                // in this slice. Only the last case loops again.
                if (frame == null) {
                    val channel = session.channel
                    // closed and terminalFailure are read under stateLock, so they come from one
                    // consistent state. A recorded terminal failure counts as closed.
                    val closed = synchronized(channel.stateLock) {
                        channel.closed || channel.terminalFailure != null
                    }
                    if (closed) {
                        return Iap2WiredControlResult(
                            Iap2WiredControlTerminal.CHANNEL_CLOSED,
                            stage,
                            unknownFrames,
                            startSessionCount,
                        )
                    }
                    // Checked again because the recv wait may have used up the rest of the
                    // deadline.
                    if (deadline.remainingMillis() == 0L) {
                        return Iap2WiredControlResult(
                            Iap2WiredControlTerminal.TIMED_OUT,
                            stage,
                            unknownFrames,
                            startSessionCount,
                        )
                    }
                    continue
                }

                when (frame.messageId) {
                    // 0x4300 carplay-availability
                    0x4300 -> {
                        onLog("iap2 rx=0x4300 carplay-availability")
                        onLog(carPlayAvailabilitySummary(frame.payload))
                        // Every 0x4300 triggers a new 0x4301 and increments the count, so a
                        // repeated availability message gives total=2.
                        send(carPlayStartSession(endpoint), deadline)
                        // Plain assignment: each 0x4300 sets the stage to CARPLAY_START_SENT.
                        stage = Iap2WiredControlStage.CARPLAY_START_SENT
                        startSessionCount += 1
                        // Set only after the send returns. If the send throws, the flag stays
                        // false.
                        carPlayAnnounced = true
                        onLog("iap2 tx=0x4301 carplay-start-session")
                    }

                    // Vehicle-status requests are answered by the reporter, and each reply is sent
                    // under the run deadline.
                    0xA100, 0xA102 -> vehicleStatusReporter.handle(frame) { reply ->
                        send(reply, deadline)
                    }

                    0xFFFA, 0xFFFC -> locationReporter.handle(frame) { reply ->
                        send(reply, deadline)
                    }

                    else -> {
                        // The message id is logged as four lowercase hex digits, e.g. 0x4e0d. The
                        // frame is handed to onFrame and counted as unknown.
                        onLog("iap2 rx=0x${frame.messageId.toString(16).padStart(4, '0')}")
                        onFrame(frame)
                        unknownFrames += 1
                    }
                }
            }
        } finally {
            // Any exit path (timeout, channel close, or thrown exception) reverts to the
            // "not looping" state.
            looping = false
            // Runs on every exit of the loop, so the location provider is stopped after a timeout,
            // a closed channel or an exception.
            locationProvider?.stop()
        }
    }

    /**
     * Each send gets the time left on the run deadline, not a fixed timeout.
     */
    private fun send(frame: Iap2Frame, deadline: Iap2ControlDeadline) {
        session.send(frame, deadline.requireRemaining())
    }

}

/**
 * Runs the iAP2 control setup over a wireless channel and then serves frames until the
 * deadline or the channel closes.
 */
class Iap2WirelessControlClient(
    private val session: Iap2Session,
    private val mfi: Iap2MfiAuthenticationClient,
) {

    /** Set once `0x4300` (CarPlay availability) has been received. */
    @Volatile
    var carPlayAnnounced = false
        /**
         * Only run writes this, and it only ever sets it to true. Once true, it stays true for the
         * life of the instance.
         */
        private set

    /** True while [run] is in its receive loop. */
    @Volatile
    var looping = false
        /**
         * Set just before the try block and cleared in its finally block.
         */
        private set

    /** Asks the loop to send `0x5703` and `0x4301` on its next pass. */
    val resendRequested = AtomicBoolean(false)

    /** Asks the loop to resend `0x5703`, plus `0x4301` once a start session has been sent. */
    val resendAsked = AtomicBoolean(false)

    /**
     * Unlike the wired client, the timeout has no default, and no power-source update is sent. The
     * deadline is kept as an absolute System.nanoTime() value instead of an Iap2ControlDeadline.
     */
    @Throws(Iap2ProtocolException::class)
    fun run(
        config: Iap2IdentificationConfig,
        wifiCredentials: CarPlayWirelessStartParameters,
        timeoutMillis: Long,
        locationProvider: Iap2LocationProvider? = null,
        vehicleStateProvider: VehicleStatusProvider,
        onSubscribed: () -> Unit = {},
        onFrame: (Iap2Frame) -> Unit,
        onLog: (String) -> Unit,
    ): Iap2WirelessControlResult {
        // Fails before any I/O when the config lacks wireless settings. The value itself is not
        // used here.
        config.wireless ?: throw IllegalArgumentException(
            "Wireless control requires an Iap2IdentificationConfig with wireless transport",
        )
        require(timeoutMillis == NO_TIMEOUT_MILLIS || timeoutMillis in 1..86_400_000L) {
            "timeoutMillis must be in 1..86400000 or NO_TIMEOUT_MILLIS"
        }
        // Clamp rather than overflow when a caller requests an enormous timeout.
        val deadlineNanos = if (timeoutMillis == NO_TIMEOUT_MILLIS) {
            // Long.MAX_VALUE serves as a deadline that is never reached.
            Long.MAX_VALUE
        } else {
            System.nanoTime().let { now ->
                val timeoutNanos = timeoutMillis * 1_000_000L
                // The largest accepted timeout, 86,400,000 ms, is 8.64e13 ns, so the
                // multiplication cannot overflow. Only the addition to now is guarded, and it
                // clamps to Long.MAX_VALUE.
                if (Long.MAX_VALUE - now < timeoutNanos) Long.MAX_VALUE else now + timeoutNanos
            }
        }
        val effective = withVehicleStatusFrom(config, vehicleStateProvider)
        if (effective.vehicleStatusEnabled != config.vehicleStatusEnabled) {
            onLog("iap2 no battery reading: not declaring an electric vehicle")
        }
        Ch341DeviceMatcher(session).identify(effective, requireRemaining(deadlineNanos), onLog)
        onLog("iap2 identification accepted")
        mfi.run(session, requireRemaining(deadlineNanos), onLog)
        onLog("iap2 authentication accepted")
        // Each subscription frame is sent through send, so each one checks the deadline again.
        for (frame in subscriptions()) send(frame, deadlineNanos)

        var stage = Iap2WirelessControlStage.SUBSCRIBED
        onLog("iap2 subscriptions sent")
        // Called on the run thread after subscriptions and before the loop starts.
        onSubscribed()
        val locationReporter = Iap2LocationReporter(locationProvider, onLog)
        val vehicleStatusReporter = Iap2VehicleStatusReporter(vehicleStateProvider, onLog)
        looping = true
        try {
            // These counters feed Iap2WirelessControlResult. requestedWifiConfigSent counts 0x5702
            // answers before transport notification. postTransportWifiConfigSent counts every
            // 0x5703 sent after a 0x4E0E.
            var wifiConfigSent = 0
            var startSessionSent = 0
            var requestedWifiConfigSent = 0
            // System.nanoTime() of the last nudge; 0 once its reply window has passed.
            var nudgeSentAt = 0L
            var unknownFramesObserved = 0
            var transportNotified = false
            var postTransportWifiConfigSent = 0
            var wirelessCarPlayAvailable = false
            while (true) {
                // A nudge always sends 0x5703. It adds 0x4301 only after one has already been
                // sent, and it does not change the stage or the 0x5702 send caps.
                if (resendAsked.getAndSet(false)) {
                    send(accessoryWiFiConfiguration(wifiCredentials), deadlineNanos)
                    wifiConfigSent += 1
                    val parts = mutableListOf("0x5703")
                    if (startSessionSent > 0) {
                        send(carPlayStartSession(wifiCredentials), deadlineNanos)
                        startSessionSent += 1
                        parts.add("0x4301")
                    }
                    nudgeSentAt = System.nanoTime()
                    onLog(
                        "iap2 nudge (#280) tx=" + parts.joinToString("+") + " " +
                            wifiConfigurationSummary(wifiCredentials) + " " +
                            if (startSessionSent > 0) {
                                startSessionSummary(wifiCredentials)
                            } else {
                                "(no 0x4300 yet: 0x4301 not sent)"
                            },
                    )
                }
                // Forces 0x5703 followed by 0x4301 even before any 0x4300. If both flags are set
                // in one pass, 0x5703 goes out twice and 0x4301 up to twice.
                if (resendRequested.getAndSet(false)) {
                    send(accessoryWiFiConfiguration(wifiCredentials), deadlineNanos)
                    wifiConfigSent += 1
                    send(carPlayStartSession(wifiCredentials), deadlineNanos)
                    startSessionSent += 1
                    stage = later(stage, Iap2WirelessControlStage.CARPLAY_START_SENT)
                    nudgeSentAt = System.nanoTime()
                    onLog(
                        "iap2 tx=0x4301 carplay-start-session forced (#289, after 0x5703; carPlayAnnounced=" +
                            carPlayAnnounced + ") " + startSessionSummary(wifiCredentials),
                    )
                }
                // Checked after any flag-driven sends and before the reporters tick.
                val remaining = remainingMillis(deadlineNanos)
                if (remaining == 0L) {
                    return Iap2WirelessControlResult(
                        Iap2WirelessControlTerminal.TIMED_OUT,
                        stage,
                        unknownFramesObserved,
                        wifiConfigSent,
                        startSessionSent,
                        transportNotified,
                        postTransportWifiConfigSent,
                        wirelessCarPlayAvailable,
                    )
                }

                locationReporter.tick { reply -> send(reply, deadlineNanos) }
                vehicleStatusReporter.tick { reply -> send(reply, deadlineNanos) }
                var wait = locationReporter.pollTimeout(remaining)
                if (vehicleStatusReporter.active) {
                    wait = minOf(wait, 30_000L)
                }
                // As in the wired loop, recv never waits more than 500 ms per pass.
                val nextFrame = session.recv(minOf(500L, wait))
                if (nextFrame != null && nudgeSentAt != 0L) {
                    // Same 5-second window as the wired client, measured from the last nudge or
                    // forced start.
                    val elapsedMillis = (System.nanoTime() - nudgeSentAt) / 1_000_000L
                    if (elapsedMillis <= 5000L) {
                        onLog(
                            "iap2 nudge reply (#280) rx=0x" +
                                nextFrame.messageId.toString(16).padStart(4, '0') + " +" + elapsedMillis + "ms",
                        )
                    } else {
                        nudgeSentAt = 0L
                    }
                }
                if (nextFrame == null) {
                    val channel = session.channel
                    // closed and terminalFailure are read together under stateLock, and either one
                    // ends the loop as CHANNEL_CLOSED.
                    val closed = synchronized(channel.stateLock) {
                        channel.closed || channel.terminalFailure != null
                    }
                    if (closed) {
                        return Iap2WirelessControlResult(
                            Iap2WirelessControlTerminal.CHANNEL_CLOSED,
                            stage,
                            unknownFramesObserved,
                            wifiConfigSent,
                            startSessionSent,
                            transportNotified,
                            postTransportWifiConfigSent,
                            wirelessCarPlayAvailable,
                        )
                    }
                    // Checked again because the recv wait may have used up the rest of the
                    // deadline.
                    if (remainingMillis(deadlineNanos) == 0L) {
                        return Iap2WirelessControlResult(
                            Iap2WirelessControlTerminal.TIMED_OUT,
                            stage,
                            unknownFramesObserved,
                            wifiConfigSent,
                            startSessionSent,
                            transportNotified,
                            postTransportWifiConfigSent,
                            wirelessCarPlayAvailable,
                        )
                    }
                    continue
                }
                when (nextFrame.messageId) {
                    // 0x4300 carplay-availability
                    0x4300 -> {
                        onLog("iap2 rx=0x4300 carplay-availability params=" + of(nextFrame))
                        // Set before the 0x4301 send, so the flag is true even if that send
                        // throws.
                        carPlayAnnounced = true
                        send(carPlayStartSession(wifiCredentials), deadlineNanos)
                        // The stage is passed through later together with the new target value,
                        // not assigned directly.
                        stage = later(stage, Iap2WirelessControlStage.CARPLAY_START_SENT)
                        onLog("iap2 tx=0x4301 carplay-start-session " + startSessionSummary(wifiCredentials))
                        startSessionSent += 1
                    }

                    // 0x4e0d wireless-carplay-update
                    0x4E0D -> {
                        // Latches: once any update reports availability, a later update reporting
                        // it unavailable does not clear the result field.
                        val available = wirelessCarPlayAvailability(nextFrame)
                        if (available) {
                            wirelessCarPlayAvailable = true
                        }
                        onLog(
                            "iap2 rx=0x4e0d wireless-carplay-update available=" + available +
                                " params=" + of(nextFrame),
                        )
                    }

                    // 0x4e0e device-transport-identifier: answered with another 0x5703
                    0x4E0E -> {
                        // Only the presence of each identifier is logged, not its value.
                        val identifier = deviceTransportIdentifier(nextFrame)
                        stage = later(stage, Iap2WirelessControlStage.TRANSPORT_NOTIFIED)
                        onLog(
                            "iap2 rx=0x4e0e device-transport-identifier bluetooth=" +
                                (if (identifier.bluetoothMac != null) "set" else "none") + " usb=" +
                                (if (identifier.usbTransportIdentifier != null) "set" else "none") +
                                "; resending 0x5703",
                        )
                        // Allows at most two post-transport 0x5703 sends, and this cap is shared
                        // with 0x5702 answers made after transport notification. transportNotified
                        // becomes true either way.
                        if (postTransportWifiConfigSent >= 2) {
                            onLog("iap2 post-transport 0x5703 ignored: maximum Wi-Fi configuration sends reached")
                            transportNotified = true
                        } else {
                            send(accessoryWiFiConfiguration(wifiCredentials), deadlineNanos)
                            // The ordinal check only ever raises the stage, so a later stage is
                            // kept.
                            if (stage.ordinal < Iap2WirelessControlStage.POST_TRANSPORT_WIFI_CONFIG_SENT.ordinal) {
                                stage = Iap2WirelessControlStage.POST_TRANSPORT_WIFI_CONFIG_SENT
                            }
                            wifiConfigSent += 1
                            postTransportWifiConfigSent += 1
                            onLog(
                                "iap2 tx=0x5703 post-transport accessory-wifi-configuration " +
                                    wifiConfigurationSummary(wifiCredentials),
                            )
                            // Set after the send. If the send throws, 0x5702 answers keep using
                            // the pre-transport budget.
                            transportNotified = true
                        }
                    }

                    // 0x5702 request-wifi-configuration
                    0x5702 -> {
                        onLog("iap2 rx=0x5702 request-wifi-configuration")
                        ConnectionLog.rx(ConnectionLog.Layer.IAP2)
                        // Two separate budgets: five answers before transport notification, two
                        // after. For example, after one post-transport send from 0x4E0E, one more
                        // 0x5702 is answered and the next is ignored.
                        val sentSoFar = if (transportNotified) postTransportWifiConfigSent else requestedWifiConfigSent
                        val maxSends = if (transportNotified) 2 else 5
                        if (sentSoFar >= maxSends) {
                            onLog("iap2 0x5703 ignored: maximum Wi-Fi configuration sends reached")
                        } else {
                            send(accessoryWiFiConfiguration(wifiCredentials), deadlineNanos)
                            stage = later(
                                stage,
                                if (transportNotified) {
                                    Iap2WirelessControlStage.POST_TRANSPORT_WIFI_CONFIG_SENT
                                } else {
                                    Iap2WirelessControlStage.WIFI_CONFIG_SENT
                                },
                            )
                            wifiConfigSent += 1
                            if (transportNotified) {
                                postTransportWifiConfigSent += 1
                            } else {
                                requestedWifiConfigSent += 1
                            }
                            onLog(
                                "iap2 tx=0x5703 accessory-wifi-configuration " +
                                    wifiConfigurationSummary(wifiCredentials),
                            )
                            val ssid = wifiCredentials.ssid
                            val passphrase = wifiCredentials.passphrase
                            // The connection log receives this fingerprint and the channel, not
                            // the SSID or passphrase text.
                            val fingerprint = WifiCredentialQr.fingerprint(ssid, passphrase)
                            ConnectionLog.tx(ConnectionLog.Layer.IAP2, "channel=" + wifiCredentials.channel + " " + fingerprint)
                            val security = wifiCredentials.security.name
                            val wifiChannel = wifiCredentials.channel
                            // Channels 1 to 14 are labelled 2.4GHz and any other value 5GHz, so 6
                            // gives 2.4GHz and 36 gives 5GHz. The final argument is whether the
                            // channel is positive.
                            ConnectionLog.note(
                                ConnectionLog.Layer.WIFI,
                                "handoff",
                                summary(
                                    on5703(
                                        WifiHandoff.Evidence(),
                                        security,
                                        if (wifiChannel in 1..14) "2.4GHz" else "5GHz",
                                        wifiChannel,
                                        wifiCredentials.ssid.length,
                                        wifiCredentials.passphrase.length,
                                        fingerprint.takeLast(4),
                                        wifiCredentials.channel > 0,
                                    ),
                                ),
                            )
                        }
                    }

                    0xA100, 0xA102 -> {
                        // Vehicle-status requests are answered through send, under the same
                        // absolute deadline.
                        vehicleStatusReporter.handle(nextFrame) { reply -> send(reply, deadlineNanos) }
                    }

                    0xFFFA, 0xFFFC -> {
                        locationReporter.handle(nextFrame) { reply -> send(reply, deadlineNanos) }
                    }

                    else -> {
                        // Same handling as the wired client: the id is logged as four hex digits,
                        // the frame goes to onFrame, and it is counted.
                        onLog("iap2 rx=0x${nextFrame.messageId.toString(16).padStart(4, '0')}")
                        onFrame(nextFrame)
                        unknownFramesObserved += 1
                    }
                }
            }
        } finally {
            // Runs on every exit, including exceptions. Only the looping flag is reset here.
            looping = false
        }
    }

    // Public for Iap2WirelessControlClient$$ExternalSyntheticLambda0, which sends through it.
    fun send(frame: Iap2Frame, deadlineNanos: Long) {
        // Each call gets the milliseconds left until deadlineNanos.
        session.send(frame, requireRemaining(deadlineNanos))
    }

}
