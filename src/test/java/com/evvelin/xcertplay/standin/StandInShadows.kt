package com.evvelin.xcertplay.standin

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowUsbManager

/**
 * Robolectric glue that plugs the device stand-ins of stubs/ into the host (a test helper; the
 * stand-ins themselves are plain classes). A test that uses it names the shadow in its @Config.
 *
 * The CH341 bridge: `@Config(shadows = [StandInUsbManagerShadow::class])`, then
 * `StandInUsbManagerShadow.plugIn(context, Ch341BridgeStandIn(chip), granted = true)`: the USB
 * manager lists the bridge's device and `openDevice` gives its connection.
 */
@Implements(UsbManager::class)
class StandInUsbManagerShadow : ShadowUsbManager() {
    @Implementation
    public override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        bridges[device.deviceName]?.connection ?: super.openDevice(device)

    companion object {
        private val bridges = HashMap<String, Ch341BridgeStandIn>()

        /** Attaches [bridge]; [granted] says whether the app already holds the permission for it. */
        @JvmStatic
        fun plugIn(context: Context, bridge: Ch341BridgeStandIn, granted: Boolean) {
            bridges[bridge.device.deviceName] = bridge
            shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(bridge.device, granted)
        }

        @Resetter
        @JvmStatic
        fun resetBridges() {
            bridges.clear()
        }
    }
}

/**
 * The native I2C library (transport/LinuxI2cNative) answered by a [LinuxI2cBusStandIn]. A test
 * that uses it: `@Config(shadows = [StandInLinuxI2cShadow::class], instrumentedPackages =
 * ["com.evvelin.xcertplay.transport"])` (the app's class must be instrumented to be shadowed), then
 * `StandInLinuxI2cShadow.bus = LinuxI2cBusStandIn(chip)`.
 */
@Implements(className = "com.evvelin.xcertplay.transport.LinuxI2cNative", isInAndroidSdk = false)
class StandInLinuxI2cShadow {
    @Implementation
    fun open(path: String): Int = attached().open(path)

    @Implementation
    fun transaction(fileDescriptor: Int, slaveAddress: Int, writeBytes: ByteArray, readLength: Int): ByteArray =
        attached().transaction(fileDescriptor, slaveAddress, writeBytes, readLength)

    @Implementation
    fun close(fileDescriptor: Int) = attached().close(fileDescriptor)

    private fun attached(): LinuxI2cBusStandIn = bus ?: throw IllegalStateException("no I2C bus stand-in attached")

    companion object {
        @JvmStatic
        var bus: LinuxI2cBusStandIn? = null

        @Resetter
        @JvmStatic
        fun resetBus() {
            bus = null
        }
    }
}
