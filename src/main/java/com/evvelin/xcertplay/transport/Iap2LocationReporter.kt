package com.evvelin.xcertplay.transport

import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList

/**
 * Answers the phone's location requests: 0xFFFA starts reports of the sentences it names
 * (parameter 0 GPGGA, 1 GPRMC), 0xFFFC stops them. While started, [tick] sends a 0xFFFB report
 * for each new fix, at most once per [REPORT_INTERVAL_MILLIS].
 */
class Iap2LocationReporter(
    private val provider: Iap2LocationProvider?,
    private val onLog: (String) -> Unit,
    private val clockMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    var active = false
        private set

    private var wantGga = true
    private var wantRmc = true
    private var nextReportAt = 0L
    private var lastFixTime = Long.MIN_VALUE

    fun handle(frame: Iap2Frame, send: (Iap2Frame) -> Unit) {
        when (frame.messageId) {
            Iap2Endpoints.START_LOCATION_INFORMATION.id -> {
                val requested = Iap2ParameterList.parse(frame.payload)
                // A request naming neither sentence gets both.
                wantGga = requested.first(0) != null
                wantRmc = requested.first(1) != null
                if (!wantGga && !wantRmc) {
                    wantGga = true
                    wantRmc = true
                }
                if (provider == null || !provider.start()) {
                    onLog("iap2 rx=0xfffa location requested; no location source")
                    active = false
                    return
                }
                active = true
                nextReportAt = clockMillis()
                onLog("iap2 rx=0xfffa location started gga=$wantGga rmc=$wantRmc")
                tick(send)
            }
            Iap2Endpoints.STOP_LOCATION_INFORMATION.id -> {
                active = false
                provider?.stop()
                onLog("iap2 rx=0xfffc location stopped")
            }
        }
    }

    fun tick(send: (Iap2Frame) -> Unit) {
        if (!active) return
        val now = clockMillis()
        if (now < nextReportAt) return
        val fix = provider?.latest() ?: return
        if (fix.time == lastFixTime) return
        lastFixTime = fix.time
        nextReportAt = now + REPORT_INTERVAL_MILLIS
        send(
            Iap2BodyBuilder(Iap2Endpoints.LOCATION_INFORMATION).run {
                if (wantGga) string(0, NmeaLocationEncoder.gga(fix))
                if (wantRmc) string(0, NmeaLocationEncoder.rmc(fix))
                build()
            },
        )
    }

    /** How long the control loop may wait for a frame before the next report is due. */
    fun pollTimeout(remainingMillis: Long): Long {
        if (!active) return remainingMillis
        return minOf(remainingMillis, (nextReportAt - clockMillis()).coerceAtLeast(REPORT_INTERVAL_MILLIS / 10))
    }

    companion object {
        const val REPORT_INTERVAL_MILLIS = 1_000L
    }
}
