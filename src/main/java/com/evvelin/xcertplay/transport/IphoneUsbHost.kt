package com.evvelin.xcertplay.transport

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import java.io.Closeable
import java.security.SecureRandom

/**
 * Finds the iPhone among the attached USB devices, asks for USB permission through
 * [UsbManager], switches it to the configuration that carries usbmux and CDC-NCM, and opens it:
 * the usbmux interface becomes an [Iap2UsbMuxHost] (lockdown and its services), the NCM function
 * is claimed for an [NcmUsbBridge].
 */
class IphoneUsbHost(
    private val context: Context,
    private val usbManager: UsbManager,
    private val matcher: IphoneUsbMatcher,
    private val log: (String) -> Unit,
) {
    /** What a permission request or its answer gave. */
    sealed class PermissionResult {
        abstract val device: UsbDevice

        data class Granted(override val device: UsbDevice) : PermissionResult()
        data class Denied(override val device: UsbDevice) : PermissionResult()

        /** The system dialog is showing; the answer comes as a broadcast of [ACTION_USB_PERMISSION]. */
        data class Requested(override val device: UsbDevice) : PermissionResult()
    }

    /** The outcome of asking the phone to come back in the CarPlay configuration. */
    sealed class TransitionResult {
        /** The phone was asked to re-enumerate; it leaves the bus and comes back. */
        object ReenumerationRequested : TransitionResult()

        data class Failed(val error: Throwable) : TransitionResult()
    }

    /** An opened iPhone: the connection, the chosen configuration, usbmux and the NCM function. */
    class Opened(
        @JvmField val device: UsbDevice,
        @JvmField val connection: UsbDeviceConnection,
        @JvmField val configuration: UsbConfigView,
        @JvmField val usbMux: Iap2UsbMuxHost,
        @JvmField val ncm: NcmFunctionDiscovery.NcmFunction,
        /** The MAC the car uses on the NCM link (the function's iMACAddress, else a local one). */
        @JvmField val hostMac: ByteArray,
    ) : Closeable {
        override fun close() {
            try {
                usbMux.close()
            } finally {
                connection.close()
            }
        }
    }

    /** Attached iPhones, in bus order. */
    fun discover(): List<UsbDevice> =
        usbManager.deviceList.values
            .filter { matcher.matches(it.vendorId, it.productId) }
            .sortedBy { it.deviceName }

    /** Granted at once when the app holds permission; otherwise shows the system dialog. */
    fun requestPermission(device: UsbDevice): PermissionResult {
        if (usbManager.hasPermission(device)) return PermissionResult.Granted(device)
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags))
        return PermissionResult.Requested(device)
    }

    /** Reads the answer broadcast of [requestPermission]; null for other intents. */
    fun parsePermissionResult(intent: Intent): PermissionResult? {
        if (intent.action != ACTION_USB_PERMISSION) return null
        @Suppress("DEPRECATION")
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return null
        if (!matcher.matches(device.vendorId, device.productId)) return null
        return if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            PermissionResult.Granted(device)
        } else {
            PermissionResult.Denied(device)
        }
    }

    /** The configuration with usbmux and CDC-NCM, or null when the phone does not offer one now. */
    fun carPlayConfiguration(device: UsbDevice): UsbConfigView? = UsbBluetoothHci.find(device, usbManager)

    /**
     * Asks the phone (Apple vendor request SET_MODE) to re-enumerate with the usbmux + CDC-NCM
     * configuration. The phone drops off the bus on success, so the request itself may fail
     * with the device gone; that still counts as requested.
     */
    fun requestCarPlayConfiguration(device: UsbDevice): TransitionResult {
        val connection = usbManager.openDevice(device)
            ?: return TransitionResult.Failed(IphoneUsbException.Protocol("Could not open the iPhone to switch its USB mode"))
        return try {
            val mode = readMode(connection)
            log("wired usb mode before switch: ${mode.first} bytes ${mode.second.joinToString(":") { (it.toInt() and 0xFF).toString() }}")
            val result = connection.controlTransfer(0xC0, APPLE_SET_MODE, 0, CARPLAY_MODE, ByteArray(1), 1, 1000)
            if (result < 0 && usbManager.deviceList.values.any { it.deviceName == device.deviceName }) {
                TransitionResult.Failed(IphoneUsbException.Protocol("iPhone refused the CarPlay USB mode switch"))
            } else {
                TransitionResult.ReenumerationRequested
            }
        } catch (error: Exception) {
            TransitionResult.Failed(error)
        } finally {
            connection.close()
        }
    }

    /**
     * Opens the phone in its CarPlay configuration: selects that configuration, claims the
     * usbmux interface and the NCM control and data interfaces, activates the NCM data alternate
     * setting and runs the usbmux version exchange. With [detachKernelDrivers] a kernel driver
     * bound to an interface is detached so the claim can take it; without, such a claim fails.
     */
    fun open(device: UsbDevice, timeoutMillis: Long, detachKernelDrivers: Boolean = true): Opened {
        if (!usbManager.hasPermission(device)) throw IphoneUsbException.Protocol()
        val configuration = carPlayConfiguration(device)
            ?: throw IphoneUsbException.Protocol("iPhone offers no USB configuration with usbmux and CDC-NCM")
        val muxInterface = UsbBluetoothHci.usbMuxInterface(configuration)
            ?: throw IphoneUsbException.Protocol("iPhone usbmux interface is missing")
        val ncm = NcmFunctionDiscovery.find(configuration)
            ?: throw IphoneUsbException.Protocol("iPhone CDC-NCM function is incomplete")
        val (muxOut, muxIn) = UsbBluetoothHci.usbMuxEndpoints(muxInterface)
            ?: throw IphoneUsbException.Protocol("iPhone usbmux endpoints are missing")
        val connection = usbManager.openDevice(device)
            ?: throw IphoneUsbException.Protocol("USB device could not be opened")
        var mux: Iap2UsbMuxHost? = null
        try {
            val selection = UsbConfigurationSelection.select(connection, device, configuration)
            log("wired usb configuration $selection")
            if (!selection.selected) {
                throw IphoneUsbException.Protocol(
                    "iPhone USB configuration ${configuration.id} could not be selected: the active configuration is held",
                )
            }
            for (view in listOf(muxInterface, ncm.control, ncm.data)) {
                if (!connection.claimInterface(view.framework, detachKernelDrivers)) {
                    throw IphoneUsbException.Protocol(
                        "USB interface ${view.debugSummary()} could not be claimed: held by another app or a kernel driver (USB_HELD)",
                    )
                }
            }
            // The NCM data interface carries no traffic in alternate setting 0; selecting the
            // bulk alternate starts the function.
            if (!UsbConfigCompat.setInterface(connection, ncm.data)) {
                throw IphoneUsbException.Protocol("NCM data interface ${ncm.data.debugSummary()} could not be activated")
            }
            val hostMac = UsbBluetoothHci.readNcmHostMac(connection, ncm.control.id) ?: localMac()
            mux = Iap2UsbMuxHost(connection, muxOut, muxIn).also { it.start(timeoutMillis) }
            Log.i(TAG, "iPhone opened: configuration ${configuration.id}, ncm ${ncm.data.debugSummary()}")
            return Opened(device, connection, configuration, mux, ncm, hostMac)
        } catch (error: Throwable) {
            mux?.close()
            connection.close()
            throw error
        }
    }

    /**
     * Logs and returns one line about the phone's USB state: its Apple USB mode, USB version,
     * active configuration and the configurations it offers.
     */
    fun diagnoseUsbState(device: UsbDevice): String {
        val configurations = UsbConfigCompat.configurations(device, usbManager)
            .map { config -> "${config.id}[${config.interfaces.joinToString(",") { it.debugSummary() }}]" }
        val usbVersion = if (Build.VERSION.SDK_INT >= 23) device.version else null
        val connection = if (usbManager.hasPermission(device)) usbManager.openDevice(device) else null
        val line = try {
            val mode = connection?.let { readMode(it) } ?: (-1 to ByteArray(0))
            val active = connection?.let { UsbConfigurationSelection.activeConfiguration(it) }
            UsbBluetoothHci.usbStateDiagnostic(device.deviceName, mode, usbVersion, active, configurations)
        } finally {
            connection?.close()
        }
        log(line)
        return line
    }

    /** Apple vendor request GET_MODE: the read length (negative on failure) and the bytes. */
    private fun readMode(connection: UsbDeviceConnection): Pair<Int, ByteArray> {
        val bytes = ByteArray(4)
        val read = connection.controlTransfer(0xC0, APPLE_GET_MODE, 0, 0, bytes, bytes.size, 1000)
        return read to bytes
    }

    /** A random locally administered unicast MAC, for a function that names none. */
    private fun localMac(): ByteArray =
        ByteArray(6).also {
            SecureRandom().nextBytes(it)
            it[0] = ((it[0].toInt() and 0xFC) or 0x02).toByte()
        }

    companion object {
        private const val TAG = "xcertplay-usb"
        const val ACTION_USB_PERMISSION = "com.carup.car.IPHONE_USB_PERMISSION"
        private const val APPLE_GET_MODE = 0x45
        private const val APPLE_SET_MODE = 0x52

        /** The Apple USB mode with usbmux and CDC-NCM. */
        private const val CARPLAY_MODE = 3
    }
}
