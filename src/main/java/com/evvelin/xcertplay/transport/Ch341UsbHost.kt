package com.evvelin.xcertplay.transport

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import java.io.Closeable
import java.io.IOException

/**
 * The CH341 USB-to-I2C bridge that carries an MFi coprocessor: finding it among the USB devices,
 * asking for permission to use it (answered by a broadcast that [parsePermissionResult] reads),
 * and opening it as a [Session] of two bulk endpoints for Ch341I2cTransport.
 */
class Ch341UsbHost(context: Context) {
    private val appContext = context.applicationContext
    private val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager

    sealed class PermissionRequest {
        /** The app may already use [device]. */
        class AlreadyGranted(val device: UsbDevice) : PermissionRequest()

        /** The system asks the user; the answer comes as an [ACTION_USB_PERMISSION] broadcast. */
        class Requested(val device: UsbDevice) : PermissionRequest()
    }

    sealed class PermissionResult {
        class Granted(val device: UsbDevice) : PermissionResult()

        class Denied(val device: UsbDevice) : PermissionResult()
    }

    sealed class OpenResult {
        class Connected(val session: Session) : OpenResult()

        class Failed(val error: Exception) : OpenResult()
    }

    /** An opened bridge: its claimed interface and the bulk endpoints the I2C stream runs over. */
    class Session(
        val device: UsbDevice,
        private val connection: UsbDeviceConnection,
        private val usbInterface: UsbInterface,
        private val bulkOut: UsbEndpoint,
        private val bulkIn: UsbEndpoint,
    ) : Closeable {
        @Volatile
        var closed = false
            private set

        /** Writes all of [bytes]; a short or failed transfer means the bridge is gone. */
        @Throws(I2cTransportException::class)
        fun write(bytes: ByteArray, timeoutMillis: Int) {
            check()
            val written = connection.bulkTransfer(bulkOut, bytes, bytes.size, timeoutMillis)
            if (written != bytes.size) {
                throw I2cTransportException.DeviceUnavailable("CH341 write failed ($written of ${bytes.size} bytes)", null)
            }
        }

        /** Reads up to [maxLength] bytes; an empty array when nothing came in time. */
        @Throws(I2cTransportException::class)
        fun read(maxLength: Int, timeoutMillis: Int): ByteArray {
            check()
            val buffer = ByteArray(maxOf(maxLength, bulkIn.maxPacketSize))
            val read = connection.bulkTransfer(bulkIn, buffer, buffer.size, timeoutMillis)
            return if (read <= 0) ByteArray(0) else buffer.copyOf(read)
        }

        private fun check() {
            if (closed) throw I2cTransportException.DeviceUnavailable("CH341 session is closed", null)
        }

        @Synchronized
        override fun close() {
            if (closed) return
            closed = true
            try {
                connection.releaseInterface(usbInterface)
            } finally {
                connection.close()
            }
        }
    }

    /** The attached CH341 bridges. */
    fun devices(): List<UsbDevice> = usbManager.deviceList.values.filter { Ch341DeviceMatcher.matches(it) }

    fun requestPermission(device: UsbDevice): PermissionRequest {
        if (usbManager.hasPermission(device)) return PermissionRequest.AlreadyGranted(device)
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(appContext.packageName)
        // The system fills in the device and the answer, so the intent must stay mutable.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        usbManager.requestPermission(device, PendingIntent.getBroadcast(appContext, 0, intent, flags))
        return PermissionRequest.Requested(device)
    }

    /** The answer a permission broadcast carries for a CH341; null for any other intent. */
    fun parsePermissionResult(intent: Intent): PermissionResult? {
        if (intent.action != ACTION_USB_PERMISSION) return null
        @Suppress("DEPRECATION")
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return null
        if (!Ch341DeviceMatcher.matches(device)) return null
        return if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || usbManager.hasPermission(device)) {
            PermissionResult.Granted(device)
        } else {
            PermissionResult.Denied(device)
        }
    }

    fun open(device: UsbDevice): OpenResult {
        if (!Ch341DeviceMatcher.matches(device)) {
            return OpenResult.Failed(IOException("not a CH341 bridge: ${device.deviceName}"))
        }
        if (device.interfaceCount == 0) {
            return OpenResult.Failed(I2cTransportException.DeviceUnavailable("CH341 has no interface", null))
        }
        val usbInterface = device.getInterface(0)
        var bulkOut: UsbEndpoint? = null
        var bulkIn: UsbEndpoint? = null
        for (index in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(index)
            if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) bulkOut = endpoint else bulkIn = endpoint
        }
        if (bulkOut == null || bulkIn == null) {
            return OpenResult.Failed(I2cTransportException.DeviceUnavailable("CH341 bulk endpoints missing", null))
        }
        val connection = usbManager.openDevice(device)
            ?: return OpenResult.Failed(I2cTransportException.DeviceUnavailable("CH341 could not be opened", null))
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close()
            return OpenResult.Failed(I2cTransportException.DeviceUnavailable("CH341 interface is held by another driver", null))
        }
        return OpenResult.Connected(Session(device, connection, usbInterface, bulkOut, bulkIn))
    }

    companion object {
        const val ACTION_USB_PERMISSION = "com.carup.car.CH341_USB_PERMISSION"
    }
}
