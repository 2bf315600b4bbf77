package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbDevice
import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.session.Iap2Session
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException
import com.evvelin.xcertplay.usbbt.SdpServerLambda

/**
 * Two small jobs that stand under one name: telling a CH341 USB-to-I2C bridge (the MFi chip's
 * carrier) among USB devices ([matches]), and the iAP2 identification step on [session]
 * ([identify]): the phone's 0x1D00 is answered with 0x1D01, and 0x1D02 accepts it or 0x1D03
 * refuses it.
 *
 * 0x1D01 parameters: 0 name, 1 model, 2 manufacturer, 3 serial number, 4 firmware and 5
 * hardware version, 6 and 7 the message ids sent and received, 8 power-providing capability, 9
 * current drawn from the phone, 12 and 13 current and supported language, 16 the USB-host and 17
 * the Bluetooth transport component, 21 vehicle status, 22 location, 30 route guidance display.
 */
class Ch341DeviceMatcher(private val session: Iap2Session) {

    @Throws(Exception::class)
    fun identify(config: Iap2IdentificationConfig, timeoutMillis: Long, onLog: (String) -> Unit) {
        val now = System.nanoTime()
        val deadlineNanos = if (Long.MAX_VALUE - now < timeoutMillis * 1_000_000L) Long.MAX_VALUE else now + timeoutMillis * 1_000_000L
        var sent = false
        while (true) {
            val frame = session.recv(UsbBluetoothHci.identificationRemainingMillis(deadlineNanos).coerceAtMost(1_000L))
            if (frame == null) {
                if (session.isEnded()) throw Iap2ProtocolException("iAP2 link ended during identification", null)
                continue
            }
            when (frame.messageId) {
                // A repeated 0x1D00 gets the information again.
                Iap2Endpoints.START_IDENTIFICATION.id -> {
                    session.send(information(config), UsbBluetoothHci.identificationRemainingMillis(deadlineNanos))
                    sent = true
                    onLog("iap2 rx=0x1d00 tx=0x1d01 identification vehicleStatus=${config.vehicleStatusEnabled} " +
                        "usbHost=${config.usbHostTransportComponent != null} bluetooth=${config.wireless != null}")
                }
                Iap2Endpoints.IDENTIFICATION_ACCEPTED.id -> if (sent) return
                Iap2Endpoints.IDENTIFICATION_REJECTED.id -> {
                    // The phone names the refused parameters by their ids.
                    val refused = Iap2ParameterList.parse(frame.payload).parameters.joinToString(",") { it.id.toString() }
                    throw Iap2ProtocolException("iAP2 identification rejected: parameters [$refused]", null)
                }
                else -> onLog("iap2 rx=0x${frame.messageId.toString(16).padStart(4, '0')} during identification (ignored)")
            }
        }
    }

    companion object {
        const val CH341_VENDOR_ID = 0x1A86
        const val CH341_PRODUCT_ID = 0x5512

        /** A CH341 in its I2C/SPI mode (vendor 0x1A86, product 0x5512). */
        @JvmStatic
        fun matches(device: UsbDevice): Boolean =
            device.vendorId == CH341_VENDOR_ID && device.productId == CH341_PRODUCT_ID

        private val SENT = listOf(
            Iap2Endpoints.AUTHENTICATION_CERTIFICATE.id,
            Iap2Endpoints.AUTHENTICATION_RESPONSE.id,
            Iap2Endpoints.POWER_SOURCE_UPDATE.id,
            Iap2Endpoints.START_NOW_PLAYING_UPDATES.id,
            Iap2Endpoints.START_ROUTE_GUIDANCE_UPDATES.id,
            Iap2Endpoints.START_POWER_UPDATES.id,
            Iap2Endpoints.START_COMMUNICATIONS_UPDATES.id,
            Iap2Endpoints.START_CALL_STATE_UPDATES.id,
            Iap2Endpoints.CARPLAY_START_SESSION.id,
            Iap2Endpoints.ACCESSORY_WIFI_CONFIGURATION.id,
            Iap2Endpoints.LOCATION_INFORMATION.id,
            Iap2Endpoints.VEHICLE_STATUS_UPDATE.id,
        )

        private val RECEIVED = listOf(
            Iap2Endpoints.CARPLAY_AVAILABILITY.id,
            Iap2Endpoints.WIRELESS_CARPLAY_UPDATE.id,
            Iap2Endpoints.DEVICE_TRANSPORT_IDENTIFIER.id,
            0x5702,
            Iap2Endpoints.START_LOCATION_INFORMATION.id,
            Iap2Endpoints.STOP_LOCATION_INFORMATION.id,
            Iap2Endpoints.START_VEHICLE_STATUS_UPDATES.id,
            Iap2Endpoints.STOP_VEHICLE_STATUS_UPDATES.id,
        )

        @JvmStatic
        fun information(config: Iap2IdentificationConfig): Iap2Frame =
            Iap2BodyBuilder(Iap2Endpoints.IDENTIFICATION_INFORMATION).run {
                string(0, config.name)
                string(1, config.modelIdentifier)
                string(2, config.manufacturer)
                string(3, config.serialNumber)
                string(4, config.firmwareVersion)
                string(5, config.hardwareVersion)
                u16List(6, SENT)
                u16List(7, RECEIVED)
                // 2: the accessory offers power (it sends 0x4202).
                u8(8, 2)
                u16(9, 0)
                string(12, config.language)
                string(13, config.language)
                config.usbHostTransportComponent?.let { fill -> group(16) { fill(this) } }
                config.wireless?.let { fill -> group(17) { fill(this) } }
                if (config.vehicleStatusEnabled) {
                    group(21) {
                        u16(0, 21)
                        string(1, "VehicleStatus")
                        void(3)
                        void(5)
                        void(6)
                    }
                }
                group(22) {
                    u16(0, 22)
                    string(1, "Location")
                    void(2)
                    void(3)
                }
                group(30) { SdpServerLambda(1).invoke(this) }
                build()
            }
    }
}
