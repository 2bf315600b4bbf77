package com.evvelin.xcertplay.transport

import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.wire.Iap2Frame

/**
 * Answers the phone's vehicle-status requests: 0xA100 starts 0xA101 reports, 0xA102 stops them.
 * While started, [tick] sends the provider's snapshot when it changes, and at least every
 * [REFRESH_MILLIS].
 *
 * 0xA101 parameters: 3 range (km, u16), 5 range warning (u8 0/1), 6 battery level (percent,
 * u8), 7 and 8 current and full charge (Wh, u32), 9 full range (km, u16), 10 charging (u8 0/1).
 */
class Iap2VehicleStatusReporter(
    private val provider: VehicleStatusProvider,
    private val onLog: (String) -> Unit,
    private val clockMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    var active = false
        private set

    private var lastSent: VehicleStatusSnapshot? = null
    private var lastSentAt = 0L

    fun handle(frame: Iap2Frame, send: (Iap2Frame) -> Unit) {
        when (frame.messageId) {
            Iap2Endpoints.START_VEHICLE_STATUS_UPDATES.id -> {
                active = true
                lastSent = null
                onLog("iap2 rx=0xa100 vehicle status started")
                tick(send)
            }
            Iap2Endpoints.STOP_VEHICLE_STATUS_UPDATES.id -> {
                active = false
                onLog("iap2 rx=0xa102 vehicle status stopped")
            }
        }
    }

    fun tick(send: (Iap2Frame) -> Unit) {
        if (!active) return
        val snapshot = provider.snapshot() ?: return
        val now = clockMillis()
        if (snapshot == lastSent && now - lastSentAt < REFRESH_MILLIS) return
        send(update(snapshot))
        lastSent = snapshot
        lastSentAt = now
    }

    companion object {
        const val REFRESH_MILLIS = 30_000L

        @JvmStatic
        fun update(snapshot: VehicleStatusSnapshot): Iap2Frame =
            Iap2BodyBuilder(Iap2Endpoints.VEHICLE_STATUS_UPDATE).run {
                u16(3, snapshot.rangeKm.coerceIn(0, 0xFFFF))
                u8(5, if (snapshot.rangeWarning) 1 else 0)
                u8(6, Math.round(snapshot.batteryPercent).toInt().coerceIn(0, 100))
                u32(7, snapshot.currentChargeWh.coerceIn(0L, 0xFFFF_FFFFL))
                u32(8, snapshot.maxChargeWh.coerceIn(0L, 0xFFFF_FFFFL))
                u16(9, snapshot.maxRangeKm.coerceIn(0, 0xFFFF))
                u8(10, if (snapshot.charging) 1 else 0)
                build()
            }
    }
}

/**
 * [config] as declared for this car: vehicle status is declared only when [provider] has a
 * reading, so a car without one is not announced as an electric vehicle.
 */
fun withVehicleStatusFrom(config: Iap2IdentificationConfig, provider: VehicleStatusProvider): Iap2IdentificationConfig =
    if (config.vehicleStatusEnabled && provider.snapshot() == null) config.copy(vehicleStatusEnabled = false) else config
