package com.evvelin.xcertplay.standin

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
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
 * USB devices: `@Config(shadows = [StandInUsbManagerShadow::class])`, then
 * `StandInUsbManagerShadow.plugIn(context, Ch341BridgeStandIn(chip), granted = true)` or
 * `StandInUsbManagerShadow.plugIn(context, IphoneUsbStandIn(), granted = true)`: the USB manager
 * lists the device and `openDevice` gives its connection. The iPhone keeps its listing (and the
 * permission) when it re-enumerates after the app's mode switch. The USB Bluetooth dongle plugs in
 * the same way, so one test can have the dongle, the bridge and the iPhone at once. A permission
 * the app asks for waits in `permissionRequests` until the test answers the system's dialog
 * (`answerPermission`).
 */
@Implements(UsbManager::class)
class StandInUsbManagerShadow : ShadowUsbManager() {
    @Implementation
    public override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        devices[device.deviceName]?.invoke() ?: super.openDevice(device)

    /** The app asks for a device: the system's dialog is up until [answerPermission]. */
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        permissionRequests += device to pi
    }

    companion object {
        private val devices = HashMap<String, () -> UsbDeviceConnection>()

        /** Permission requests not answered yet: the device and the app's PendingIntent. */
        @JvmStatic
        val permissionRequests = ArrayList<Pair<UsbDevice, PendingIntent>>()

        /**
         * The person answers the system's USB permission dialog for the oldest request: an allowed
         * device keeps its permission, and the app's PendingIntent is sent with the answer.
         */
        @JvmStatic
        fun answerPermission(context: Context, allow: Boolean) {
            val (device, pi) = permissionRequests.removeAt(0)
            if (allow) manager(context).addOrUpdateUsbDevice(device, true)
            pi.send(context, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
        }

        /** Attaches [bridge]; [granted] says whether the app already holds the permission for it. */
        @JvmStatic
        fun plugIn(context: Context, bridge: Ch341BridgeStandIn, granted: Boolean) {
            var first = true
            // The first open gives [Ch341BridgeStandIn.connection]; each later one a new connection.
            devices[bridge.device.deviceName] = { if (first) { first = false; bridge.connection } else bridge.open() }
            manager(context).addOrUpdateUsbDevice(bridge.device, granted)
        }

        /** Attaches [dongle]; [granted] says whether the app already holds the permission for it. */
        @JvmStatic
        fun plugIn(context: Context, dongle: UsbBtDongle, granted: Boolean) {
            devices[dongle.deviceName] = dongle::openConnection
            manager(context).addOrUpdateUsbDevice(dongle.device, granted)
        }

        /** Attaches [iphone]; after a re-enumeration the manager lists its new device instead. */
        @JvmStatic
        fun plugIn(context: Context, iphone: IphoneUsbStandIn, granted: Boolean) {
            devices[iphone.device.deviceName] = iphone::open
            manager(context).addOrUpdateUsbDevice(iphone.device, granted)
            iphone.onReenumerated = { old, new ->
                devices.remove(old.deviceName)
                devices[new.deviceName] = iphone::open
                manager(context).removeUsbDevice(old)
                manager(context).addOrUpdateUsbDevice(new, granted)
            }
        }

        private fun manager(context: Context) = shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager)

        @Resetter
        @JvmStatic
        fun resetDevices() {
            devices.clear()
            permissionRequests.clear()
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

/**
 * The system's VPN tunnel (a host has none): `VpnService.Builder.establish` gives the read end of a
 * pipe, which stays open and silent as a tunnel that nobody sends through (with [busy], the system
 * refuses it). A test that uses it names
 * the shadow in its @Config and binds the app's VPN service with Robolectric's
 * `setComponentNameAndServiceForBindService`.
 */
@Implements(android.net.VpnService.Builder::class)
class StandInVpnBuilderShadow {
    @Implementation
    fun establish(): android.os.ParcelFileDescriptor {
        // With [busy] the system refuses a new tun (netd: the last one is still there).
        check(!busy) { "Device or resource busy" }
        val pipe = android.os.ParcelFileDescriptor.createPipe()
        synchronized(writers) { writers += pipe[1] }
        return pipe[0]
    }

    companion object {
        /** The write ends, kept open so the tunnels' reads wait instead of ending. */
        private val writers = ArrayList<android.os.ParcelFileDescriptor>()

        @JvmField @Volatile var busy = false

        @Resetter
        @JvmStatic
        fun closeTunnels() {
            busy = false
            synchronized(writers) {
                writers.forEach { runCatching { it.close() } }
                writers.clear()
            }
        }
    }
}

/**
 * Wi-Fi Direct as the head unit's system answers it, where Robolectric's shadow does not: the P2P
 * state request (enabled), the hidden channel setter (taken) and the group that a create request
 * (with or without a configuration) brings up, owned by this device,
 * with the requested name and passphrase. This host has no Wi-Fi Direct interface: the group is
 * reported on the loopback interface `lo`, so the receiver listens and announces on loopback only.
 * With [otherGroup] another app's group is up until a remove request takes it down; with
 * [refused] the system answers each create request busy.
 * A test that uses it: `@Config(shadows = [StandInWifiP2pShadow::class])`.
 */
@Implements(android.net.wifi.p2p.WifiP2pManager::class)
class StandInWifiP2pShadow : org.robolectric.shadows.ShadowWifiP2pManager() {
    @Implementation
    protected fun requestP2pState(
        channel: android.net.wifi.p2p.WifiP2pManager.Channel,
        listener: android.net.wifi.p2p.WifiP2pManager.P2pStateListener,
    ) {
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            listener.onP2pStateAvailable(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_STATE_ENABLED)
        }
    }

    @Implementation
    protected override fun createGroup(
        channel: android.net.wifi.p2p.WifiP2pManager.Channel,
        config: android.net.wifi.p2p.WifiP2pConfig?,
        listener: android.net.wifi.p2p.WifiP2pManager.ActionListener?,
    ) {
        if (refused) {
            android.os.Handler(android.os.Looper.getMainLooper()).post { listener?.onFailure(android.net.wifi.p2p.WifiP2pManager.BUSY) }
            return
        }
        setGroupInfo(channel, android.net.wifi.p2p.WifiP2pGroup().apply {
            networkName = config?.networkName ?: "DIRECT-xy-HeadUnit"
            passphrase = config?.passphrase ?: "12345678"
            setIsGroupOwner(true)
            `interface` = "lo"
            frequency = 5745
        })
        super.createGroup(channel, config, listener)
    }

    /** Below Android 10 the group is asked for without a configuration. */
    @Implementation
    protected override fun createGroup(
        channel: android.net.wifi.p2p.WifiP2pManager.Channel,
        listener: android.net.wifi.p2p.WifiP2pManager.ActionListener?,
    ) = createGroup(channel, null, listener)

    /** The hidden channel setter: the channel is taken. */
    @Implementation
    protected override fun setWifiP2pChannels(
        channel: android.net.wifi.p2p.WifiP2pManager.Channel,
        listeningChannel: Int,
        operatingChannel: Int,
        listener: android.net.wifi.p2p.WifiP2pManager.ActionListener,
    ) {
        super.setWifiP2pChannels(channel, listeningChannel, operatingChannel, listener)
        android.os.Handler(android.os.Looper.getMainLooper()).post { listener.onSuccess() }
    }

    @Implementation
    protected override fun requestGroupInfo(
        channel: android.net.wifi.p2p.WifiP2pManager.Channel,
        listener: android.net.wifi.p2p.WifiP2pManager.GroupInfoListener,
    ) {
        if (!otherGroup) return super.requestGroupInfo(channel, listener)
        val group = android.net.wifi.p2p.WifiP2pGroup().apply { networkName = "DIRECT-ab-OtherApp"; setIsGroupOwner(true) }
        android.os.Handler(android.os.Looper.getMainLooper()).post { listener.onGroupInfoAvailable(group) }
    }

    @Implementation
    protected override fun removeGroup(
        channel: android.net.wifi.p2p.WifiP2pManager.Channel,
        listener: android.net.wifi.p2p.WifiP2pManager.ActionListener?,
    ) {
        otherGroup = false
        super.removeGroup(channel, listener)
    }

    companion object {
        @JvmField @Volatile var otherGroup = false
        @JvmField @Volatile var refused = false
    }
}

/** A Wi-Fi Direct channel as the system closes it (Robolectric's channel has no service link to close). */
@Implements(android.net.wifi.p2p.WifiP2pManager.Channel::class)
class StandInP2pChannelShadow {
    @Implementation
    protected fun close() {}
}

/**
 * The car's Bluetooth as it reaches a paired phone: each RFCOMM link the app opens is a new socket
 * (Robolectric's shadow hands every caller one shared socket, which stays closed once the app
 * closes it), and [answer] puts the phone at its other end.
 * A run that uses it: `@Config(shadows = [StandInBluetoothDeviceShadow::class])`.
 */
@Implements(android.bluetooth.BluetoothDevice::class)
class StandInBluetoothDeviceShadow : org.robolectric.shadows.ShadowBluetoothDevice() {
    @Implementation
    protected override fun createRfcommSocketToServiceRecord(uuid: java.util.UUID): android.bluetooth.BluetoothSocket =
        org.robolectric.shadow.api.Shadow.newInstanceOf(android.bluetooth.BluetoothSocket::class.java).also { answer?.invoke(it) }

    companion object {
        /** The phone's side of each new link. */
        @JvmStatic
        var answer: ((android.bluetooth.BluetoothSocket) -> Unit)? = null
    }
}
