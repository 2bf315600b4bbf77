package com.evvelin.xcertplay.orchestration

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.evvelin.xcertplay.DiPlayActivityExternalSyntheticLambda239
import com.evvelin.xcertplay.airplay.AirPlayConfig
import com.evvelin.xcertplay.airplay.AirPlayDeviceInfo
import com.evvelin.xcertplay.airplay.AirPlayIdentity
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.iap2.session.Iap2Session
import com.evvelin.xcertplay.mfi.MfiAuthenticationClient
import com.evvelin.xcertplay.mfi.MfiAuthenticator
import com.evvelin.xcertplay.mfi.MfiDeviceScanner
import com.evvelin.xcertplay.network.CarPlayBonjour
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.network.ExternalWifiManager
import com.evvelin.xcertplay.network.HotspotIpv6Check
import com.evvelin.xcertplay.network.Ipv6RouteKeeperStatus
import com.evvelin.xcertplay.network.Ipv6RouteRepair
import com.evvelin.xcertplay.network.Ipv6RouteWatchdog
import com.evvelin.xcertplay.network.LegacySoftApManager
import com.evvelin.xcertplay.network.ManualHotspotManager
import com.evvelin.xcertplay.network.TcpDiagnostics
import com.evvelin.xcertplay.network.WirelessHotspotInfo
import com.evvelin.xcertplay.network.WirelessHotspotManager
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.CarPlayBackgroundSession
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.CarPlayHostActivityAction
import com.evvelin.xcertplay.CarPlayHostActivityCallback
import com.evvelin.xcertplay.CarPlayHostActivityFunction1
import com.evvelin.xcertplay.airplay.AirPlayDisplayConfig
import com.evvelin.xcertplay.airplay.AirPlayHid
import com.evvelin.xcertplay.airplay.PairVerify
import com.evvelin.xcertplay.hud.BydBatteryReading
import com.evvelin.xcertplay.hud.BydBatteryStatus
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.transport.VehicleStatusSnapshot
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import com.evvelin.xcertplay.IphonePairing
import com.evvelin.xcertplay.UsbPermissionReceiver
import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.mfi.Iap2MfiAuthenticationClient
import com.evvelin.xcertplay.network.P2pOwnershipExternalSyntheticLambda0
import com.evvelin.xcertplay.usbbt.UsbBtHostLambda6
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtDrivenByKernelException
import android.content.IntentFilter
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.transport.CarPlayWirelessStartParameters
import com.evvelin.xcertplay.transport.Ch341UsbHost
import com.evvelin.xcertplay.transport.I2cTransport
import com.evvelin.xcertplay.transport.I2cTransportException
import com.evvelin.xcertplay.transport.Iap2IdentificationConfig
import com.evvelin.xcertplay.transport.Iap2LocationProvider
import com.evvelin.xcertplay.transport.Iap2WiredCarPlayEndpoint
import com.evvelin.xcertplay.transport.Iap2WiredControlClient
import com.evvelin.xcertplay.transport.Iap2WirelessControlClient
import com.evvelin.xcertplay.transport.IphoneUsbException
import com.evvelin.xcertplay.transport.IphoneUsbHost
import com.evvelin.xcertplay.transport.IphoneUsbMatcher
import com.evvelin.xcertplay.transport.LockdownCarKitClient
import com.evvelin.xcertplay.transport.LockdownPairRecord
import com.evvelin.xcertplay.transport.LockdownPairingClient
import com.evvelin.xcertplay.transport.LockdownPairingException
import com.evvelin.xcertplay.airplay.CarPlayMediaEngine
import com.evvelin.xcertplay.usbbt.UsbBtDeferredTask
import java.net.Socket
import javax.net.ssl.SSLException
import com.evvelin.xcertplay.transport.VehicleStatusProvider
import com.renbedor.v11.HotspotRetry
import com.renbedor.v11.PhonePicker
import java.io.Closeable
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/**
 * Runs one CarPlay connection for the projection screen: the MFi coprocessor, then either the
 * wired chain (USB permission, the iPhone's CarPlay switch, data paths, iAP2 control) or the
 * wireless one (hotspot, Bonjour, iAP2 over the Bluetooth bootstrap and then over the Wi-Fi
 * tunnel), with the recovery ladders for a first TCP connection that does not come.
 *
 * Every stage is told to the host through [onStatus]; the host's status callback carries the
 * host's restart generation, so a controller that the host has replaced cannot move its screen.
 * Each wired run and each wireless run has its own generation ([wiredRunGeneration],
 * [wirelessGeneration]); work scheduled for an older generation ends without acting.
 *
 * The projection screen ([CarPlayHostActivity]) makes it for one attempt with the picture it can
 * show ([displayWidth] x [displayHeight] at [displayFps], [hevc]) and its media [sink]; the rest
 * of the settings are read once ([CarPlayRuntimeConfig]). What the controller asks of the screen
 * goes through the screen's own callbacks, found through [CarPlayBackgroundSession.owner].
 *
 * @param statusCallback receives each [CarPlayStatus] on the main thread (the host's
 *   `CarPlayHostActivityCallback(host, generation, 0)`).
 * @param sessionListener the host's AirPlay session listener; the controller passes every event
 *   on after noting what it needs (active session, first frame).
 */
class CarPlayController(
    context: Context,
    wireless: Boolean,
    @JvmField val displayWidth: Int,
    @JvmField val displayHeight: Int,
    @JvmField val displayFps: Int,
    @JvmField val hevc: Boolean,
    @JvmField val sink: AndroidMediaSink,
    private val sessionListener: AirPlaySessionListener,
    private val statusCallback: (Any?) -> Any?,
) {

    /**
     * Lifecycle phase of the CarPlay controller.
     */
    enum class Phase {
        IDLE,
        /**
         * A CH341 session opened outside this phase is closed unused.
         */
        MFI,
        WIRELESS,
        IPHONE,
        REENUMERATION,
        DATAPATHS,
        CONTROL,
    }

    // ------------------------------------------------------------------ core

    @JvmField val appContext: Context = context.applicationContext ?: context
    @JvmField val config: CarPlayRuntimeConfig = CarPlayRuntimeConfig.load(appContext).copy(wireless = wireless)

    /** The receiver's AirPlay identity (its kept key) and what it announces of itself. */
    @JvmField val identity: AirPlayIdentity = PairVerify.identity(appContext, keptId(appContext, "airplay_pairing_id") {
        UUID.randomUUID().toString().uppercase(Locale.ROOT)
    })
    @JvmField val airPlayConfig = AirPlayConfig(
        keptId(appContext, "airplay_device_id", ::newDeviceId), Build.MODEL ?: "Head unit", SOURCE_VERSION,
    )

    /** The receiver's name in each AirPlay session's description (Bonjour announces the same one). */
    private val receiverName = com.evvelin.xcertplay.network.serviceName(airPlayConfig)

    /**
     * The screen the iPhone draws on, as the AirPlay session describes it; touch is its input. Its
     * physical width is the chosen CarPlay size (settings, `display_width_physical_mm`).
     */
    @JvmField val displays: List<AirPlayDisplayConfig> = listOf(
        AirPlayDisplayConfig(displayWidth, displayHeight,
            AirPlayPersistence.prefs(appContext).getInt("display_width_physical_mm", 0).takeIf { it > 0 }, null, displayFps, null, AirPlayHid.TOUCH, null, null, null, null),
    )

    @JvmField val locationProvider: Iap2LocationProvider = Iap2LocationProvider(appContext)

    /** The car's battery as iAP2 vehicle status, while the car has told one. */
    @JvmField val vehicleStatusProvider = VehicleStatusProvider { BydBatteryStatus.latest?.let(::vehicleStatusOf) }

    /** The projection screen that runs this controller, while it is there. */
    private fun host(): CarPlayHostActivity? = CarPlayBackgroundSession.owner?.get()

    /** Brings the screen forward so the USB permission dialog shows over it. */
    @JvmField val ensureUsbPermissionVisible: () -> Unit = { host()?.let { CarPlayHostActivityAction(it, 10).invoke() } }

    /** Tells once that a USB Bluetooth adapter is used by default. */
    @JvmField val showUsbBluetoothDefaultHint: () -> Unit = { host()?.let { CarPlayHostActivityAction(it, 11).invoke() } }

    /** The saved password of a car Wi-Fi network by its name, for the car's-own-Wi-Fi link. */
    private val externalWifiPasswords: (Any?) -> Any? = { ssid -> host()?.let { CarPlayHostActivityFunction1(it, 5).invoke(ssid) } }
    @JvmField val mainHandler: Handler = Handler(Looper.getMainLooper())
    @JvmField val executor: ExecutorService = Executors.newCachedThreadPool { task ->
        Thread(task, "xcertplay-controller").apply { isDaemon = true }
    }
    @JvmField val usbManager: UsbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager

    /** Set once by [close]; every scheduled task checks it first. */
    @JvmField @Volatile var closed: Boolean = false
    @JvmField @Volatile var phase: Phase = Phase.IDLE

    /** Opened when [close] has released everything. */
    private val closedLatch = CountDownLatch(1)
    private val started = AtomicBoolean(false)
    @Volatile private var lastStatus: CarPlayStatus? = null

    // ------------------------------------------------------------------ USB and permissions

    /** Any Apple device on USB is taken for the iPhone (the USB receiver watches the same vendor). */
    @JvmField val iphoneHost: IphoneUsbHost = IphoneUsbHost(appContext, usbManager, IphoneUsbMatcher(null, true), DebugLogReference(this))
    @JvmField var ch341Host: Ch341UsbHost? = null
    private var ch341PermissionReceiver: UsbPermissionReceiver? = null

    /** Set by the first permission outcome (granted, refused or timed out) so only one is told. */
    @JvmField val permissionGrant = AtomicBoolean(false)
    @JvmField var permissionPollGeneration: Int = 0
    @JvmField val availabilityPollGeneration = AtomicInteger(0)
    @JvmField val reenumerationWatchGeneration = AtomicInteger(0)

    // ------------------------------------------------------------------ MFi

    /** The 7-bit addresses an MFi coprocessor answers on. */
    @JvmField val mfiCandidateAddresses: Iterable<Int> = MfiDeviceScanner.DEFAULT_CANDIDATE_ADDRESSES
    @JvmField @Volatile var mfiSession: MfiSession? = null

    // ------------------------------------------------------------------ wired

    @JvmField val wiredRunGeneration = AtomicInteger(0)
    /** Accepted connections counted before this wired run asked for CarPlay. */
    @JvmField @Volatile var wiredAcceptBaseline: Long = 0L
    @JvmField @Volatile var wiredControl: Iap2WiredControlClient? = null
    @JvmField @Volatile var wiredAttachedService: CarPlayVpnService? = null
    /** The link under iAP2 (the carkit stream or the Bluetooth link); closing it ends the control loop. */
    @JvmField @Volatile var csm: Closeable? = null
    @JvmField @Volatile var vpnService: CarPlayVpnService? = null
    @JvmField @Volatile var vpnLatch: CountDownLatch = CountDownLatch(1)
    private var vpnConnection: VpnServiceConnection? = null
    @JvmField @Volatile var airPlayPortInUse: Int = 0
    /** The iPhone opened in its CarPlay configuration (usbmux and NCM), while a wired run holds it. */
    @JvmField @Volatile var wiredUsb: IphoneUsbHost.Opened? = null
    /** The lockdown pair record the wired run's services were opened with. */
    @Volatile private var pairRecordInUse: LockdownPairRecord? = null
    /** Set when the iPhone was asked to switch to its CarPlay mode and has not come back in it yet. */
    @Volatile private var carPlayModeAsked: Boolean = false

    // ------------------------------------------------------------------ wireless

    @JvmField val wirelessGeneration = AtomicInteger(0)
    @JvmField val wirelessHandoffRequested = AtomicBoolean(false)
    @JvmField val wirelessActiveReported = AtomicBoolean(false)
    @JvmField val wirelessTunnelReady = AtomicBoolean(false)
    @JvmField val familyToggleOnRestart = AtomicBoolean(false)
    @JvmField @Volatile var wirelessAcceptBaseline: Long = 0L
    @JvmField @Volatile var wirelessRunStartedAt: Long = 0L
    @JvmField @Volatile var noTcpResultGeneration: Int = -1
    @JvmField val wirelessConnectionProof = WirelessConnectionProof()
    @JvmField @Volatile var wirelessControl: Iap2WirelessControlClient? = null
    /** The iAP2 session that runs over the Wi-Fi tunnel, while there is one. */
    @JvmField val wirelessTunnel = TunnelSlot()
    @JvmField @Volatile var hotspot: WirelessHotspotManager? = null
    @JvmField @Volatile var hotspotInfo: WirelessHotspotInfo? = null
    @JvmField @Volatile var wirelessHotspotInterface: String? = null
    @JvmField @Volatile var activeSession: AirPlaySession? = null
    /** The Bluetooth bootstrap link (its stream and its socket) while it is open. */
    @JvmField @Volatile var bluetoothStream: Closeable? = null
    @JvmField @Volatile var bluetoothSocket: Closeable? = null

    @JvmField @Volatile var bonjour: CarPlayBonjour? = null
    @JvmField @Volatile var bonjourIpv6: CarPlayBonjour? = null
    /** Bonjour publishers whose close (and goodbye) is still running. */
    @JvmField val bonjourClosing = AtomicInteger(0)
    @JvmField @Volatile var republishBonjour: (() -> Unit)? = null
    @JvmField @Volatile var wirelessResolvedSeen: Boolean = false
    @JvmField @Volatile var peerQuerySeen: Boolean = false
    @JvmField @Volatile var peerAskedForAirPlay: Boolean = false

    @JvmField @Volatile var wirelessDualFamily: Boolean = false
    /** Whether this head unit owns the access point (every backend but the car's own Wi-Fi). */
    @JvmField @Volatile var wirelessApBackend: Boolean = false
    @JvmField @Volatile var linkModeInUse: WirelessHotspotMode? = null
    @JvmField @Volatile var preferNextWifiMode: WirelessHotspotMode? = null
    @JvmField @Volatile var wifiBounceOnClose: Boolean = false
    @JvmField @Volatile var wifiBounceFingerprint: String? = null
    @JvmField @Volatile var ipv6RepairPath: Any? = null
    /** Watches the hotspot's IPv6 link-local route while the wireless run lasts. */
    @JvmField @Volatile var ipv6Watchdog: Ipv6RouteWatchdog? = null
    @JvmField @Volatile var bluetoothRoute: WirelessBtRoute = WirelessBtRoute.CAR_BLUETOOTH
    @JvmField @Volatile var dongle: DongleIdentity? = null
    /** The car Bluetooth adapter's address that identification declares, when Android shows it. */
    @Volatile private var bluetoothAddress: String? = null
    /** What the current wireless run tells the iPhone over iAP2 (set once its hotspot is up). */
    @JvmField @Volatile var wirelessStartParameters: CarPlayWirelessStartParameters? = null

    // ------------------------------------------------------------------ lifecycle

    /** Starts the connection once; a second call does nothing. */
    fun start() {
        if (!started.compareAndSet(false, true) || closed) return
        ConnectionLog.beginAttempt()
        debugLog("controller start wireless=${config.wireless} mfi=${config.mfiTarget}", true)
        // The iPhone asks for the car's location over iAP2 (0xFFFA) once connected.
        mainHandler.post {
            if (!runCatching { locationProvider.start() }.getOrDefault(false)) debugLog("location: no provider or no permission", false)
        }
        executor.execute(ControllerTask(this, 0))
    }

    /** The first stage: the MFi coprocessor the chosen target needs, then the phone. */
    internal fun runStack() {
        if (closed) return
        when (config.mfiTarget) {
            MfiTarget.USB_CH341 -> {
                phase = Phase.MFI
                onStatus(CarPlayStatus.DiscoveringMfi)
                val host = Ch341UsbHost(appContext)
                ch341Host = host
                // The permission answer comes here at once; the poll (Ch341PermissionCheck) is the fallback.
                val receiver = UsbPermissionReceiver(host) { result -> mainHandler.post { onCh341Permission(result) } }
                runCatching {
                    val filter = IntentFilter(Ch341UsbHost.ACTION_USB_PERMISSION)
                    if (Build.VERSION.SDK_INT >= 33) {
                        appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        appContext.registerReceiver(receiver, filter)
                    }
                    ch341PermissionReceiver = receiver
                }.onFailure { debugLog("mfi CH341 permission receiver not registered", it) }
                ControllerQuery(this, 2).invoke()
            }
            MfiTarget.I2C -> {
                phase = Phase.MFI
                onStatus(CarPlayStatus.DiscoveringMfi)
                ControllerQuery(this, 2).invoke()
            }
            MfiTarget.LOCAL, MfiTarget.REMOTE -> startPhone()
        }
    }

    /**
     * Stops the connection: every run's generation moves on, the wireless stack and the wired
     * chain are released, and the executor ends. Safe to call more than once and from any thread;
     * [awaitClosed] waits for the release.
     */
    fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
        }
        debugLog("controller close (phase=${phase.name.lowercase()})", true)
        wiredRunGeneration.incrementAndGet()
        wirelessGeneration.incrementAndGet()
        availabilityPollGeneration.incrementAndGet()
        reenumerationWatchGeneration.incrementAndGet()
        permissionPollGeneration++
        mainHandler.removeCallbacksAndMessages(null)
        val release = Thread({
            try {
                closeWirelessStack(vpnService)
                closeWired()
                runCatching { mfiSession?.close() }.onFailure { debugLog("MFi session close failed", it) }
                ch341PermissionReceiver?.let { runCatching { appContext.unregisterReceiver(it) } }
                ch341PermissionReceiver = null
                mfiSession = null
                unbindVpn()
                runCatching { locationProvider.stop() }
                phase = Phase.IDLE
            } finally {
                executor.shutdownNow()
                closedLatch.countDown()
            }
        }, "xcertplay-controller-close")
        release.isDaemon = true
        release.start()
    }

    /** Waits (at most 10 s) until [close] has released the connection. */
    fun awaitClosed() {
        if (!closed) return
        if (!closedLatch.await(10, TimeUnit.SECONDS)) {
            debugLog("controller close still running after 10 s", true)
        }
    }

    // ------------------------------------------------------------------ status and logging

    /** Tells the host about [status] on the main thread; after [close] nothing is told. */
    fun onStatus(status: CarPlayStatus) {
        if (closed) return
        lastStatus = status
        if (status is CarPlayStatus.WirelessActive) wirelessActiveReported.set(true)
        Log.i(TAG, "status $status")
        mainHandler.post { statusCallback(status) }
    }

    /** Ends the current run with [error] told as a failure (once the controller is closed, only logged). */
    fun fail(error: Throwable) {
        debugLog("connection failed", error)
        if (closed) return
        phase = Phase.IDLE
        // Another Wi-Fi Direct group in the way asks for the Wi-Fi reset (the screen's recovery button).
        onStatus(CarPlayStatus.Failed(error.message ?: error.javaClass.simpleName, error is com.evvelin.xcertplay.network.P2pResetRequiredException))
    }

    /** A line for the connection log; [urgent] lines also reach the host's log. */
    fun debugLog(message: String, urgent: Boolean) {
        if (urgent) {
            Log.i(TAG, message)
            runCatching { sessionListener.onDebugLog(message) }
        } else {
            Log.d(TAG, message)
        }
    }

    fun debugLog(message: String, error: Throwable) {
        Log.w(TAG, message, error)
        runCatching { sessionListener.onDebugLog("$message: ${error.javaClass.simpleName}: ${error.message}") }
    }

    /** A wireless startup stage, in the log and in the connection record. */
    fun stage280(stage: String, detail: String) {
        debugLog("wireless: stage=$stage $detail", true)
        ConnectionLog.note(ConnectionLog.Layer.WIFI, stage, detail)
    }

    // ------------------------------------------------------------------ MFi

    /** Waits for the MFi coprocessor after it could not be opened: it is looked for again in a second. */
    fun waitForMfi() {
        if (closed) return
        phase = Phase.MFI
        if (lastStatus != CarPlayStatus.WaitingForMfi) onStatus(CarPlayStatus.WaitingForMfi)
        val generation = availabilityPollGeneration.incrementAndGet()
        mainHandler.postDelayed(
            DiPlayActivityExternalSyntheticLambda239(this, Phase.MFI, generation) { ControllerQuery(this, 2).invoke() },
            1_000L,
        )
    }

    /** Asks for the CH341 bridge's USB permission, then opens it (ids 2 of [UsbDeviceTask], 7 of the callback). */
    fun checkCh341Mfi(host: Ch341UsbHost) {
        if (closed || phase != Phase.MFI) return
        val device = host.devices().firstOrNull()
        if (device == null) {
            debugLog("mfi CH341: no bridge on USB yet", false)
            waitForMfi()
            return
        }
        onStatus(CarPlayStatus.RequestingMfiPermission)
        mainHandler.post(UsbDeviceTask(this, device, 2))
    }

    fun onCh341Permission(result: Ch341UsbHost.PermissionResult) {
        if (closed || phase != Phase.MFI) return
        when (result) {
            is Ch341UsbHost.PermissionResult.Granted -> {
                permissionGrant.set(true)
                permissionPollGeneration++
                debugLog("mfi CH341 permission granted", true)
                val host = ch341Host ?: return
                executor.execute { CarPlayControllerCallback(this, 7).invoke(host.open(result.device)) }
            }
            else -> if (permissionGrant.compareAndSet(false, true)) {
                onStatus(CarPlayStatus.Failed("MFi USB permission was not granted; reconnect the CH341 to retry"))
            }
        }
    }

    /**
     * The coprocessor whose certificate can be read: the scanned [client] when its address has a
     * certificate, otherwise the first probed address that has one.
     */
    fun preferCertificateBearingAddress(
        client: MfiAuthenticationClient,
        transport: I2cTransport,
        probes: Map<Int, MfiCandidateProbe>,
    ): MfiAuthenticationClient {
        fun bearsCertificate(address: Int) = (probes[address]?.accessoryCertificateLength ?: 0) > 0
        if (bearsCertificate(client.address7Bit)) return client
        val address = probes.keys.firstOrNull { bearsCertificate(it) }
            ?: throw MfiCoprocessorNotFoundException(
                "no MFi coprocessor with a readable certificate at " +
                    probes.keys.joinToString(",") { "0x" + it.toString(16) },
            )
        debugLog("mfi prefers address 0x${address.toString(16)} (certificate present)", true)
        return MfiAuthenticationClient(transport, address)
    }

    // ------------------------------------------------------------------ the phone

    /** MFi is ready (or not needed): goes on to the chosen transport. */
    fun startPhone() {
        if (closed) return
        if (config.wireless) {
            startWireless()
        } else {
            phase = Phase.IPHONE
            executor.execute { checkIphoneAvailability() }
        }
    }

    /** Looks for the iPhone on USB; asks for its permission when found, otherwise waits for it. */
    fun checkIphoneAvailability() {
        if (closed || config.wireless) return
        // Only while the phone is awaited: not before MFi is ready, not once a run is under way.
        if (phase != Phase.IPHONE && phase != Phase.REENUMERATION) return
        phase = Phase.IPHONE
        val waiting = lastStatus == CarPlayStatus.WaitingForIphone
        if (!waiting) onStatus(CarPlayStatus.DiscoveringIphone)
        val device = runCatching { iphoneHost.discover().firstOrNull() }
            .onFailure { debugLog("wired discovery failed", it) }
            .getOrNull()
        if (device != null) {
            mainHandler.post { requestIphonePermission(device) }
            return
        }
        if (!waiting) onStatus(CarPlayStatus.WaitingForIphone)
        // Checked again every second while nothing newer has started.
        val generation = availabilityPollGeneration.incrementAndGet()
        mainHandler.postDelayed(
            DiPlayActivityExternalSyntheticLambda239(this, Phase.IPHONE, generation) {
                executor.execute { checkIphoneAvailability() }
            },
            1_000L,
        )
    }

    /** Asks for the iPhone's USB permission and polls for it (two minutes, one re-ask). */
    fun requestIphonePermission(device: UsbDevice) {
        if (closed) return
        phase = Phase.IPHONE
        if (usbManager.hasPermission(device)) {
            permissionGrant.set(false)
            onIphonePermission(IphoneUsbHost.PermissionResult.Granted(device))
            return
        }
        onStatus(CarPlayStatus.RequestingIphonePermission)
        permissionGrant.set(false)
        askIphonePermission(device, "asked")
        val generation = ++permissionPollGeneration
        mainHandler.postDelayed(
            IphonePermissionCheck(this, generation, System.nanoTime() + 120_000_000_000L, device, Ref.BooleanRef()),
            500L,
        )
    }

    /** Shows the system's USB permission dialog for [device]; [why] goes to the log. */
    fun askIphonePermission(device: UsbDevice, why: String) {
        debugLog("wired USB permission $why device=${device.deviceName}", true)
        usbPrompt.mark()
        runCatching { ensureUsbPermissionVisible() }
        // A grant that is already there is seen by the next permission poll.
        iphoneHost.requestPermission(device)
    }

    fun onIphonePermission(result: IphoneUsbHost.PermissionResult) {
        if (closed) return
        val granted = result as? IphoneUsbHost.PermissionResult.Granted ?: run {
            if (permissionGrant.compareAndSet(false, true)) {
                onStatus(CarPlayStatus.Failed("iPhone USB permission was not granted; tap Reconnect iPhone to retry"))
            }
            return
        }
        if (!permissionGrant.compareAndSet(false, true)) return
        // The poll of this request stops here.
        permissionPollGeneration++
        usbPrompt.clear()
        debugLog("wired USB permission granted", true)
        val generation = wiredRunGeneration.incrementAndGet()
        executor.execute { runWired(granted.device, generation) }
    }

    /**
     * After the iPhone was asked to switch to its CarPlay configuration: [generation]'s watch
     * checks 10 s later whether it came back ([GenerationTask] variant 3).
     */
    fun detectTransportCounterpart(generation: Int) {
        if (closed) return
        executor.execute(GenerationTask(this, generation, 3))
    }

    // ------------------------------------------------------------------ wired

    /**
     * One wired run: the iPhone's CarPlay configuration (asking it to switch when it does not
     * offer one), the USB open, the carkit service through lockdown (pairing first when needed),
     * the USB network, then iAP2 control until it ends.
     */
    private fun runWired(device: UsbDevice, generation: Int) {
        if (closed || generation != wiredRunGeneration.get()) return
        try {
            phase = Phase.DATAPATHS
            onStatus(CarPlayStatus.SelectingConfiguration)
            if (iphoneHost.carPlayConfiguration(device) == null) {
                requestCarPlayMode(device)
                return
            }
            carPlayModeAsked = false
            // Whether kernel drivers are detached from the iPhone before it is claimed (a setting).
            val preClaimDetach = ControllerQuery(this, 1).invoke() as Boolean
            debugLog("wired: pre-claim detach=$preClaimDetach", true)
            val opened = iphoneHost.open(device, USB_OPEN_MILLIS, preClaimDetach)
            wiredUsb = opened
            if (closed || generation != wiredRunGeneration.get()) return
            // The iAP2 link first (pairing, when the iPhone has to trust the car, comes here).
            onStatus(CarPlayStatus.OpeningDataPaths)
            val carkit = openCarkit(opened, keptPairRecord(), generation)
            val link = TracedCarkitStream(this, carkit)
            csm = link
            if (closed || generation != wiredRunGeneration.get()) return
            pairRecordInUse?.let { startPhoneLogCapture(opened, it, generation) }
            // Then the USB network that 0x4301 sends the iPhone to.
            onStatus(CarPlayStatus.AttachingNetwork)
            val service = bindVpn()
            wiredAttachedService = service
            val endpoint = attachWiredNetwork(service, opened)
            airPlayPortInUse = endpoint.airPlayPort
            val session = Iap2Session(link)
            val control = Iap2WiredControlClient(session, mfiMenu())
            wiredControl = control
            phase = Phase.CONTROL
            onStatus(CarPlayStatus.ConnectingControl)
            wiredAcceptBaseline = CarPlayVpnService.acceptedConnections.get().toLong()
            val recovery = WiredNoTcpRecovery.shared
            recovery.beginRun()
            val startMillis = SystemClock.elapsedRealtime()
            val watcher = Thread(
                WiredRecoveryRunnable(this, generation, recovery, endpoint, startMillis, device),
                "xcertplay-wired-first-tcp",
            )
            watcher.isDaemon = true
            var watching = false
            onStatus(CarPlayStatus.RunningControl)
            control.run(
                Iap2IdentificationConfig(
                    vehicleStatusEnabled = true, wireless = null, usbHostTransportComponent = P2pOwnershipExternalSyntheticLambda0(29),
                ),
                endpoint,
                WIRED_CHARGE_MILLIAMPS,
                NO_TIMEOUT,
                locationProvider,
                vehicleStatusProvider,
                {},
                { line ->
                    // The first start session sent starts the first-TCP watch.
                    if (!watching && line.startsWith("iap2 tx=0x4301")) {
                        watching = true
                        recovery.onStartSessionSent(SystemClock.elapsedRealtime())
                        watcher.start()
                    }
                    CarPlayControllerCallback(this, 8).invoke(line)
                },
            )
            if (!closed && generation == wiredRunGeneration.get()) onStatus(CarPlayStatus.ControlEnded)
        } catch (error: Throwable) {
            // After a failure already told (a recovery step's), the loop's own end is not told again.
            if (!closed && generation == wiredRunGeneration.get() && phase != Phase.IDLE) fail(error)
        } finally {
            if (generation == wiredRunGeneration.get()) closeWired()
        }
    }

    /**
     * The iPhone offers no configuration with usbmux and CDC-NCM: it is asked to switch to its
     * CarPlay mode and re-enumerates (callback id 6 tells it and arms the 10 s watch,
     * [GenerationTask] variant 3). Until then its return under a new USB address is looked for
     * every second. An iPhone that came back from such a request still without the configuration
     * fails the run.
     */
    private fun requestCarPlayMode(device: UsbDevice) {
        if (carPlayModeAsked) {
            carPlayModeAsked = false
            runCatching { iphoneHost.diagnoseUsbState(device) }
            throw IphoneUsbException.Protocol("The iPhone came back from the switch request without its CarPlay mode (usbmux + NCM)")
        }
        debugLog("wired: no usbmux + NCM configuration; asking the iPhone for its CarPlay mode", true)
        carPlayModeAsked = true
        phase = Phase.REENUMERATION
        val transition = iphoneHost.requestCarPlayConfiguration(device)
        CarPlayControllerCallback(this, 6).invoke(transition)
        if (transition is IphoneUsbHost.TransitionResult.ReenumerationRequested) watchForReturn(device.deviceName)
    }

    /** Looks every second for the iPhone under a USB address other than [previousName]; asks for its permission then. */
    private fun watchForReturn(previousName: String) {
        val generation = availabilityPollGeneration.incrementAndGet()
        mainHandler.postDelayed(
            DiPlayActivityExternalSyntheticLambda239(this, Phase.REENUMERATION, generation) {
                executor.execute {
                    val back = runCatching { iphoneHost.discover().firstOrNull { it.deviceName != previousName } }.getOrNull()
                    if (back == null) {
                        watchForReturn(previousName)
                    } else {
                        mainHandler.post {
                            if (phase == Phase.REENUMERATION && generation == availabilityPollGeneration.get()) {
                                debugLog("wired: iPhone back on USB as ${back.deviceName}", true)
                                requestIphonePermission(back)
                            }
                        }
                    }
                }
            },
            1_000L,
        )
    }

    /**
     * The wired data path on [service]: the AirPlay listener, a tunnel on the car's link-local
     * address on the iPhone's USB network (made from the MAC the car uses there) and the NCM
     * bridge between the tunnel and the iPhone. Returns where 0x4301 sends the iPhone.
     */
    private fun attachWiredNetwork(service: CarPlayVpnService, opened: IphoneUsbHost.Opened): Iap2WiredCarPlayEndpoint {
        // The listener first: the bridge's faults are told under the attach that the listener began.
        val port = listenForAirPlay(service)
        val address = linkLocalFromMac(opened.hostMac)
        service.establishTunnel(CarPlayVpnService.TunnelCandidate(WIRED_TUNNEL_NAME, address, 64), LINK_LOCAL_NETWORK, 64)
        val bridge = service.attachNcm(opened, airPlayListener)
        debugLog("wired: stage=ncm-attached address=${address.hostAddress} port=$port ${bridge.counters.line()}", true)
        return Iap2WiredCarPlayEndpoint(
            port, androidx.core.util.ObjectsCompat.toHexString(identity.publicKey), listOf(address), airPlayConfig.deviceId,
        )
    }

    // ------------------------------------------------------------------ lockdown

    /** The pair record the projection screen keeps from an earlier pairing, or null. */
    private fun keptPairRecord(): LockdownPairRecord? =
        host()?.let { runCatching { CarPlayHostActivityAction(it, 8).invoke() as LockdownPairRecord? }.getOrNull() }

    /**
     * Pairs with the iPhone through lockdown: the iPhone shows its trust dialog (callback id 10
     * tells the wait) and the new record is kept by the projection screen.
     */
    private fun pairIphone(opened: IphoneUsbHost.Opened, generation: Int): LockdownPairRecord {
        onStatus(CarPlayStatus.Pairing)
        debugLog("wired: stage=lockdown-pair", true)
        val record = try {
            LockdownPairingClient(opened.usbMux, CarPlayControllerCallback(this, 10)).pair(
                LOCKDOWN_LABEL, newLockdownId(), newLockdownId(),
            ) { closed || generation != wiredRunGeneration.get() }
        } catch (denied: LockdownPairingException.UserDeniedPairing) {
            throw IOException("The iPhone is not trusted: Don't Trust was tapped on it", denied)
        }
        host()?.let { CarPlayHostActivityFunction1(it, 3).invoke(record) }
        debugLog("wired: iPhone paired", true)
        return record
    }

    /**
     * Opens the iPhone's carkit service (the wired iAP2 link) with the [kept] pair record, or
     * after pairing when there is none. When the iPhone no longer knows the kept record (lockdown
     * refuses its session, or its TLS fails), the record is forgotten and the iPhone paired again.
     */
    private fun openCarkit(
        opened: IphoneUsbHost.Opened,
        kept: LockdownPairRecord?,
        generation: Int,
    ): LockdownCarKitClient.CarkitServiceStream {
        val client = LockdownCarKitClient(opened.usbMux)
        if (kept != null) {
            try {
                return client.openService(kept, LOCKDOWN_LABEL, CARKIT_SERVICE).also { pairRecordInUse = kept }
            } catch (refused: IOException) {
                val pairingRefused = refused is SSLException || refused.message?.startsWith("Lockdown StartSession failed") == true
                if (!pairingRefused) throw refused
                debugLog("wired: the iPhone refused the kept pairing (${refused.message}); pairing again", true)
                host()?.let { CarPlayHostActivityAction(it, 9).invoke() }
            }
        }
        val record = pairIphone(opened, generation)
        return client.openService(record, LOCKDOWN_LABEL, CARKIT_SERVICE).also { pairRecordInUse = record }
    }

    /**
     * Captures the iPhone's log lines of its CarPlay daemons while the link authenticates
     * ([UsbBtDeferredTask] id 1, at most two minutes); a phone that does not give its log only
     * leaves a line in the connection log.
     */
    private fun startPhoneLogCapture(opened: IphoneUsbHost.Opened, record: LockdownPairRecord, generation: Int) {
        val worker = Thread({
            if (closed || generation != wiredRunGeneration.get()) return@Thread
            val stream = runCatching { LockdownCarKitClient(opened.usbMux).openService(record, LOCKDOWN_LABEL, SYSLOG_SERVICE) }
                .onFailure { debugLog("wired: phone log capture not started", it) }
                .getOrNull() ?: return@Thread
            UsbBtDeferredTask(stream, 1, this).run()
        }, "xcertplay-phone-log")
        worker.isDaemon = true
        worker.start()
    }

    /** The MFi authentication step the iAP2 clients run after identification. */
    private fun mfiMenu() = Iap2MfiAuthenticationClient(requireMfi())

    private fun requireMfi(): MfiAuthenticator =
        mfiSession?.client ?: throw MfiCoprocessorNotFoundException("no MFi coprocessor is ready")

    /**
     * Reattaches the NCM data path and the tunnel for the same endpoint (the third wired recovery
     * step); the AirPlay listener and the control loop keep running, and 0x4301 goes again.
     */
    fun reattachWiredTransport(device: UsbDevice, endpoint: Iap2WiredCarPlayEndpoint) {
        val service = wiredAttachedService ?: throw IOException("no wired VPN service is attached")
        val opened = wiredUsb ?: throw IOException("the iPhone's USB is not open")
        debugLog("wired: stage=reattach-ncm-vpn port=${endpoint.airPlayPort}", true)
        synchronized(service) { service.releaseLocked(true) }
        iphoneHost.diagnoseUsbState(device)
        // A tun that did not go refuses the tunnel again: that ends the run (WD-14-TUN-STUCK).
        val again = try { attachWiredNetwork(service, opened) } catch (stuck: IOException) {
            if (stuck.message?.startsWith("VPN tun stuck") == true) fail(stuck)
            throw stuck
        }
        airPlayPortInUse = again.airPlayPort
        wiredControl?.resendRequested?.set(again)
        wiredControl?.resendAsked?.set(true)
    }

    private fun closeWired() {
        wiredControl = null
        csm?.let { link -> runCatching { link.close() }.onFailure { debugLog("CSM teardown failed", it) } }
        csm = null
        wiredAttachedService?.let { service -> runCatching { synchronized(service) { service.releaseLocked(false) } } }
        wiredAttachedService = null
        wiredUsb?.let { usb -> runCatching { usb.close() }.onFailure { debugLog("iPhone USB close failed", it) } }
        wiredUsb = null
        pairRecordInUse = null
    }

    // ------------------------------------------------------------------ AirPlay listener

    /**
     * Opens the AirPlay listener on [service] for this controller, on AirPlay's port (a free one
     * when another app holds it), and returns its port; a listener this controller already opened
     * is kept. Each connection the iPhone opens becomes an [AirPlaySession] that reports to
     * [airPlayListener].
     */
    private fun listenForAirPlay(service: CarPlayVpnService): Int {
        if (service.controller === this) service.boundAirPlayPort()?.let { return it }
        lateinit var attachment: CarPlayVpnService.AirPlayAttachment
        attachment = CarPlayVpnService.AirPlayAttachment(airPlayListener) { socket -> openAirPlaySession(socket, attachment) }
        return try {
            service.attachAirPlay(this, CarPlayBonjour.AIRPLAY_PORT, attachment)
        } catch (taken: IOException) {
            debugLog("AirPlay port ${CarPlayBonjour.AIRPLAY_PORT} is taken (${taken.message}); listening on a free port", true)
            service.attachAirPlay(this, 0, attachment)
        }
    }

    /** One AirPlay session on the connection [socket] the iPhone opened to the listener of [attachment]. */
    private fun openAirPlaySession(socket: Socket, attachment: CarPlayVpnService.AirPlayAttachment) {
        if (closed) {
            runCatching { socket.close() }
            return
        }
        debugLog("airplay: connection from ${socket.inetAddress?.hostAddress} port=${socket.localPort}", true)
        AirPlaySession(
            socket, AirPlaySession.ListenerHolder(attachment), airPlayConfig, identity, receiverName, displays,
            PairVerify.forContext(appContext, identity.pairingId), CarPlayMediaEngine(sink), false,
            AirPlayPersistence.loadOemLabel(appContext), AirPlayPersistence.loadCustomAirPlayIcon(appContext), appContext,
        ).start()
    }

    // ------------------------------------------------------------------ the VPN service

    /** Binds the VPN service (once per controller) and waits up to 10 s for it. */
    private fun bindVpn(): CarPlayVpnService {
        vpnService?.let { return it }
        if (vpnConnection == null) {
            vpnLatch = CountDownLatch(1)
            val connection = VpnServiceConnection(this)
            vpnConnection = connection
            val bound = appContext.bindService(Intent(appContext, CarPlayVpnService::class.java), connection, Context.BIND_AUTO_CREATE)
            if (!bound) throw IOException("CarPlay VPN service could not be bound")
        }
        if (!vpnLatch.await(10, TimeUnit.SECONDS)) throw IOException("CarPlay VPN service did not start within 10 s")
        return vpnService ?: throw IOException("CarPlay VPN service disconnected")
    }

    private fun unbindVpn() {
        vpnConnection?.let { runCatching { appContext.unbindService(it) } }
        vpnConnection = null
        vpnService = null
    }

    // ------------------------------------------------------------------ wireless

    /** Whether [generation]'s wireless run is no longer the current one. */
    fun isStaleWirelessRun(generation: Int): Boolean =
        closed || phase != Phase.WIRELESS || generation != wirelessGeneration.get()

    /** Starts a new wireless run on a worker thread. */
    fun startWireless() {
        if (closed) return
        phase = Phase.WIRELESS
        val generation = wirelessGeneration.incrementAndGet()
        executor.execute(GenerationTask(this, generation, 4))
    }

    /** One wireless run: hotspot, Bonjour, the Bluetooth bootstrap and the first-TCP watchdog. */
    fun runWireless(generation: Int) {
        if (isStaleWirelessRun(generation)) return
        wirelessHandoffRequested.set(false)
        wirelessActiveReported.set(false)
        wirelessTunnelReady.set(false)
        wirelessResolvedSeen = false
        peerQuerySeen = false
        peerAskedForAirPlay = false
        wirelessRunStartedAt = SystemClock.elapsedRealtime()
        val recovery = WirelessNoTcpRecovery.shared
        recovery.beginRun(wirelessRunStartedAt)
        try {
            val requested = preferNextWifiMode ?: WirelessLinkMemory.overrideForThisConnection ?: chooseLinkMode()
            preferNextWifiMode = null
            val mode = HotspotRetry.preferred(this, generation, requested)
            linkModeInUse = mode
            wirelessApBackend = mode != WirelessHotspotMode.EXTERNAL_WIFI
            onStatus(CarPlayStatus.StartingHotspot)
            val manager = hotspotFor(mode)
            hotspot = manager
            val info = manager.start(HOTSPOT_START_MILLIS)
            if (isStaleWirelessRun(generation)) return
            hotspotInfo = info
            wirelessHotspotInterface = info.interfaceName
            // A lost route is repaired through the path that worked before (UsbBtHostLambda6 kind 4 remembers it).
            @Suppress("UNCHECKED_CAST")
            ipv6Watchdog = Ipv6RouteWatchdog(
                info.interfaceName, { HotspotIpv6Check.run(appContext, info.interfaceName) },
                UsbBtHostLambda6(4, this) as (HotspotIpv6Check.Report, Ipv6RouteRepair.Via?) -> HotspotIpv6Check.Repair?,
                { line: String -> debugLog(line, true) },
                ipv6RepairPath as? Ipv6RouteRepair.Via ?: Ipv6RouteKeeperStatus.loadLastGoodPath(appContext),
            ).also { it.start() }
            WirelessLinkMemory.current = WirelessLinkMemory.Link(mode, info.ssid)
            val hostAddress = info.hostAddress ?: linkLocalOf(info.interfaceName)
            val ipv6 = linkLocalOf(info.interfaceName)
            wirelessDualFamily = hostAddress !is Inet6Address && ipv6 != null
            stage280("hotspot-ready", "ssid=${info.ssid} band=${info.band} channel=${info.channel} iface=${info.interfaceName} backend=${info.backend}")
            onStatus(
                CarPlayStatus.HotspotReady(
                    info.ssid, info.band, info.channel, info.bssid,
                    hostAddress?.hostAddress ?: "", info.backend.name,
                ),
            )
            // The data path: the VPN service listens for the iPhone's AirPlay connection.
            val service = bindVpn()
            airPlayPortInUse = listenForAirPlay(service)
            wirelessAcceptBaseline = CarPlayVpnService.acceptedConnections.get().toLong()
            val host = (if (familyToggleOnRestart.getAndSet(false)) ipv6 ?: hostAddress else hostAddress)
                ?.hostAddress ?: throw IOException("The hotspot interface ${info.interfaceName} has no address")
            val announce = BonjourStartTask(this, airPlayConfig, host, info, ipv6.takeIf { wirelessDualFamily }, generation)
            republishBonjour = announce
            announce.invoke()
            // The first-TCP watchdog runs beside the Bluetooth bootstrap.
            val watchdog = Thread(
                WirelessWatchdogTask(
                    this, generation, recovery, !wirelessApBackend, info.interfaceName,
                    TcpDiagnostics.snapshot(), TcpDiagnostics.snapshotIpv6(), info,
                ),
                "xcertplay-wireless-watchdog",
            )
            watchdog.isDaemon = true
            watchdog.start()
            val addresses = listOfNotNull(hostAddress, ipv6.takeIf { wirelessDualFamily })
            startBluetoothBootstrap(generation, startParameters(info, addresses))
        } catch (error: Throwable) {
            if (!isStaleWirelessRun(generation)) {
                closeWirelessStack(vpnService)
                fail(error)
            }
        }
    }

    /** The link mode to try: the chosen one, or the first the head unit can run when automatic. */
    private fun chooseLinkMode(): WirelessHotspotMode {
        if (!config.wirelessHotspotAutoSelect) return config.wirelessHotspotMode
        val candidates = androidx.core.util.ObjectsCompat.candidates(appContext, config.manualHotspotSsid, true)
        val remembered = WirelessLinkMemory.prefs(appContext)?.getString("remembered_quick_switch", null)
        return candidates.firstOrNull { it.name == remembered }
            ?: WirelessLinkMemory.SWITCH_ORDER.firstOrNull { it in candidates }
            ?: candidates.first()
    }

    private fun hotspotFor(mode: WirelessHotspotMode): WirelessHotspotManager {
        val diagnostic = DebugLogReference(this)
        return when (mode) {
            WirelessHotspotMode.MANUAL -> {
                debugLog("wireless: car hotspot ${config.manualHotspotSsid} band=${bandLabel(config.manualHotspotBand)}", true)
                ManualHotspotManager(
                    appContext, config.manualHotspotSsid, config.manualHotspotPassphrase,
                    config.manualHotspotBand, config.manualHotspotChannel, config.manualHotspotSecurity, diagnostic,
                )
            }
            WirelessHotspotMode.LOCAL_ONLY_HOTSPOT -> LegacySoftApManager(appContext, diagnostic)
            WirelessHotspotMode.EXTERNAL_WIFI -> ExternalWifiManager(appContext, externalWifiPasswords, diagnostic)
            WirelessHotspotMode.WIFI_P2P -> com.evvelin.xcertplay.network.WifiP2pGroupManager(appContext, diagnostic)
        }
    }

    private fun linkLocalOf(interfaceName: String): InetAddress? = runCatching {
        NetworkInterface.getByName(interfaceName)?.inetAddresses?.toList()
            ?.firstOrNull { it is Inet6Address && it.isLinkLocalAddress }
    }.getOrNull()

    /** The waiting status of a wireless run; [noTcp] once recovery has given up. */
    fun waitingForWifi(noTcp: Boolean): CarPlayStatus {
        val joined = if (wirelessResolvedSeen || peerQuerySeen) true else hotspot?.let { runCatching { it.associatedClients() }.getOrNull()?.let { n -> n > 0 } }
        return CarPlayStatus.WaitingForIphoneWifi(joined, noTcp)
    }

    /** What 0x5703 and 0x4301 tell the iPhone: the hotspot to join and where AirPlay listens. */
    private fun startParameters(info: WirelessHotspotInfo, addresses: List<InetAddress>) = CarPlayWirelessStartParameters(
        info.ssid, info.passphrase, info.security, info.channel, airPlayPortInUse, addresses,
        airPlayConfig.deviceId, androidx.core.util.ObjectsCompat.toHexString(identity.publicKey), airPlayConfig.sourceVersion,
    )

    /**
     * The Bluetooth bootstrap: over the USB Bluetooth receiver when one is in use (its RFCOMM
     * channel that the iPhone opens, [UsbBtSession.takeIap2]), otherwise over the car's own
     * Bluetooth (an RFCOMM link to the saved iPhone's iAP2 service). Wireless iAP2 control then
     * hands the Wi-Fi details over.
     */
    private fun startBluetoothBootstrap(generation: Int, parameters: CarPlayWirelessStartParameters) {
        wirelessStartParameters = parameters
        val worker = Thread({
            if (isStaleWirelessRun(generation)) return@Thread
            val dongleDevice = UsbBtSession.dongle(appContext)
            if (dongleDevice != null) {
                runUsbBluetoothBootstrap(dongleDevice, generation, parameters)
            } else {
                runCarBluetoothBootstrap(generation, parameters)
            }
        }, "xcertplay-wireless-bluetooth")
        worker.isDaemon = true
        worker.start()
    }

    /** The USB receiver's route: its permission and start, then the iPhone's iAP2 channel. */
    private fun runUsbBluetoothBootstrap(device: UsbDevice, generation: Int, parameters: CarPlayWirelessStartParameters) {
        bluetoothRoute = WirelessBtRoute.USB_DONGLE
        dongle = runCatching {
            DongleIdentity(runCatching { device.serialNumber }.getOrNull(), device.vendorId, device.productId, device.productName)
        }.getOrNull()
        bluetoothAddress = null
        if (UsbBtSession.hasPermission(appContext, device)) {
            UsbBtSession.maybeStart(appContext)
        } else {
            // The grant starts the receiver (UsbBtPermissionReceiver).
            mainHandler.post(UsbDeviceTask(this, device, 0))
        }
        onStatus(CarPlayStatus.ConnectingBluetooth)
        while (!isStaleWirelessRun(generation)) {
            val wait = try {
                UsbBtSession.takeIap2(1_000L)
            } catch (error: UsbBtDrivenByKernelException) {
                // The head unit's Bluetooth driver keeps the receiver: the start ends with that.
                closeWirelessStack(vpnService)
                fail(error)
                return
            }
            if (wait is UsbBtWaitBluetooth) {
                runBootstrapControl(wait.stream, generation, parameters, CarPlayControllerCallback(this, 0)::invoke)
                return
            }
            // Not running yet (stale INSTANCE: wait a second) or no channel yet (ALTERNATE).
            if (wait === UsbBtWaitStale.INSTANCE) Thread.sleep(1_000L)
        }
    }

    /** The car's own Bluetooth: an RFCOMM link to the saved iPhone. */
    private fun runCarBluetoothBootstrap(generation: Int, parameters: CarPlayWirelessStartParameters) {
        val address = appContext.getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_address", null)
        val adapter = appContext.bluetoothAdapterCompat()
        if (address == null || adapter == null) {
            onStatus(CarPlayStatus.WaitingForPairedIphone)
            return
        }
        onStatus(CarPlayStatus.ConnectingBluetooth)
        bluetoothRoute = WirelessBtRoute.CAR_BLUETOOTH
        dongle = null
        @Suppress("MissingPermission", "HardwareIds")
        bluetoothAddress = runCatching { adapter.address }.getOrNull()
        val link = try {
            val device = adapter.getRemoteDevice(address)
            // The saved iPhone was unpaired since: the host goes back to the chooser.
            @Suppress("MissingPermission")
            if (device.bondState != android.bluetooth.BluetoothDevice.BOND_BONDED) {
                onStatus(CarPlayStatus.Failed("The saved iPhone is no longer paired"))
                return
            }
            runCatching { PhonePicker.rememberBootstrapPeer(this, generation, device) }
            @Suppress("MissingPermission")
            val socket = device.createRfcommSocketToServiceRecord(IphonePairing.IAP2_UUID)
            bluetoothSocket = socket
            @Suppress("MissingPermission")
            runCatching { adapter.cancelDiscovery() }
            socket.connect()
            SocketLink(socket.inputStream, socket.outputStream, socket)
        } catch (error: Throwable) {
            if (!isStaleWirelessRun(generation)) {
                closeBluetoothBootstrapTransport()
                debugLog("wireless Bluetooth RFCOMM connect failed", error)
                onStatus(CarPlayStatus.Failed("Bluetooth RFCOMM connection to the iPhone failed: ${error.message ?: error.javaClass.simpleName}"))
            }
            return
        }
        // Lines of a run that has gone stale are dropped (the host callback's log kind).
        runBootstrapControl(link, generation, parameters, CarPlayHostActivityCallback(this, generation, 1)::invoke)
    }

    /**
     * The Bluetooth transport component that identification declares (group 17): its id and
     * name, that it carries iAP2, and the accessory's Bluetooth address when it is known (Android
     * hides the adapter's own address from apps on newer systems: then it is left out).
     */
    private fun bluetoothComponent(address: String?): (Iap2BodyBuilder) -> Any? = { builder ->
        builder.u16(0, 1)
        builder.string(1, "Bluetooth")
        builder.void(2)
        val mac = address?.split(':')?.takeIf { it.size == 6 && address != "02:00:00:00:00:00" }
            ?.mapNotNull { it.toIntOrNull(16)?.toByte() }?.takeIf { it.size == 6 }
        if (mac != null) builder.bytes(3, mac.toByteArray())
        Unit
    }

    /**
     * Wireless iAP2 control over a Bluetooth [link] (the car's RFCOMM socket or the USB
     * receiver's RFCOMM channel) until the link ends; the end is a failure only while the
     * handoff to Wi-Fi has not happened.
     */
    fun runBootstrapControl(
        link: com.evvelin.xcertplay.transport.BlockingDuplexByteStream,
        generation: Int,
        parameters: CarPlayWirelessStartParameters,
        onLog: (String) -> Unit,
    ) {
        if (isStaleWirelessRun(generation)) {
            runCatching { link.close() }
            return
        }
        bluetoothStream = link
        try {
            val control = Iap2WirelessControlClient(Iap2Session(link), mfiMenu())
            wirelessControl = control
            val result = control.run(
                config = Iap2IdentificationConfig(
                    vehicleStatusEnabled = true, wireless = bluetoothComponent(bluetoothAddress), usbHostTransportComponent = null,
                ),
                wifiCredentials = parameters,
                timeoutMillis = NO_TIMEOUT,
                locationProvider = locationProvider,
                vehicleStateProvider = vehicleStatusProvider,
                onSubscribed = { onStatus(waitingForWifi(false)) },
                onFrame = {},
                onLog = { line ->
                    // The first-TCP wait starts with the first start session the iPhone is sent.
                    if (line.startsWith("iap2 tx=0x4301")) {
                        val recovery = WirelessNoTcpRecovery.shared
                        synchronized(recovery) {
                            if (recovery.startSentAt < 0) recovery.startSentAt = SystemClock.elapsedRealtime()
                        }
                    }
                    onLog(line)
                },
            )
            if (!isStaleWirelessRun(generation) && !wirelessActiveReported.get()) {
                onStatus(CarPlayStatus.Failed("Bluetooth iAP2 ended before the Wi-Fi handoff (${result.terminal})"))
            }
        } catch (error: Throwable) {
            if (!isStaleWirelessRun(generation) && !wirelessActiveReported.get()) {
                debugLog("wireless Bluetooth iAP2 failed", error)
                onStatus(CarPlayStatus.Failed("Bluetooth iAP2: ${error.message ?: error.javaClass.simpleName}"))
            }
        } finally {
            if (wirelessControl != null && bluetoothStream === link) wirelessControl = null
        }
    }

    /** A Bluetooth socket's streams as a blocking link with read deadlines. */
    private class SocketLink(
        private val input: java.io.InputStream,
        private val output: java.io.OutputStream,
        private val socket: Closeable,
    ) : com.evvelin.xcertplay.transport.BlockingDuplexByteStream {
        override fun send(data: ByteArray) {
            output.write(data)
            output.flush()
        }

        /** Null when nothing arrived within [timeoutMs]; the link's end is an IOException. */
        override fun recv(length: Int, timeoutMs: Long): ByteArray? {
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            while (input.available() <= 0) {
                if (SystemClock.elapsedRealtime() >= deadline) return null
                Thread.sleep(10L)
            }
            val buffer = ByteArray(minOf(length, input.available()))
            val read = input.read(buffer)
            if (read < 0) throw IOException("Bluetooth link closed")
            return buffer.copyOf(read)
        }

        override fun close() = socket.close()
    }

    /** The iAP2 session over the Wi-Fi tunnel is open: runs wireless iAP2 control over it ([TunnelControlTask]). */
    fun startTunnelControl(session: Iap2Session, generation: Int, credentials: CarPlayWirelessStartParameters) {
        if (isStaleWirelessRun(generation)) return
        wirelessTunnel.set(session)
        val task = TunnelControlTask(
            session, requireMfi(),
            Iap2IdentificationConfig(
                vehicleStatusEnabled = true, wireless = bluetoothComponent(bluetoothAddress), usbHostTransportComponent = null,
            ),
            credentials, this, generation,
        )
        wirelessHandoffRequested.set(true)
        executor.execute(task)
        // Without tunnel iAP2 within 30 s the handoff is judged (GenerationTask variant 0).
        mainHandler.postDelayed(GenerationTask(this, generation, 0), HANDOFF_TIMEOUT_MILLIS)
    }

    /** The tunnel and the AirPlay session are both up: the Bluetooth bootstrap may go. */
    fun maybeCompleteWirelessHandoff() {
        val generation = wirelessGeneration.get()
        if (isStaleWirelessRun(generation) || !wirelessTunnelReady.get() || activeSession == null) return
        if (wirelessActiveReported.get()) return
        mainHandler.post(GenerationTask(this, generation, 1))
    }

    /** The Bluetooth link that carried iAP2 before the Wi-Fi tunnel. */
    fun closeBluetoothBootstrapTransport() {
        bluetoothStream?.let { stream -> runCatching { stream.close() }.onFailure { debugLog("Bluetooth stream close failed", it) } }
        bluetoothStream = null
        bluetoothSocket?.let { socket -> runCatching { socket.close() }.onFailure { debugLog("Bluetooth socket close failed", it) } }
        bluetoothSocket = null
    }

    /** Remembers what this wireless connection ran over, for the next start. */
    fun rememberWirelessRoute() {
        runCatching { WirelessRouteMemory.rememberSuccess(appContext, bluetoothRoute, dongle) }
            .onFailure { debugLog("wireless route memory failed", it) }
        linkModeInUse?.let { mode ->
            WirelessLinkMemory.prefs(appContext)?.edit()?.putString("last_up", mode.name)?.apply()
        }
        runCatching { hotspot?.onCarPlayConfirmed() }
    }

    /** Whether a wireless recovery step can act now (callback id 3). */
    fun isRecoveryStepAvailable(step: WirelessNoTcpRecovery.Step): Boolean =
        CarPlayControllerCallback(this, 3).invoke(step) as Boolean

    /**
     * Restarts the wireless stack for a recovery [step]: a new generation, then the teardown and
     * the start on their own thread (ES239 id 5 waits for the teardown checkpoints).
     */
    fun restartWireless(step: WirelessNoTcpRecovery.Step) {
        if (closed) return
        if (step == WirelessNoTcpRecovery.Step.WIFI_BOUNCE && HotspotRetry.retry(this, wirelessGeneration.get())) return
        val generation = wirelessGeneration.incrementAndGet()
        val worker = Thread(
            DiPlayActivityExternalSyntheticLambda239(this, step, wirelessHotspotInterface, generation, 5),
            "xcertplay-wireless-restart",
        )
        worker.isDaemon = true
        worker.start()
    }

    /** Closes everything of the wireless run; [service] is the VPN service whose listener ends. */
    fun closeWirelessStack(service: CarPlayVpnService?) {
        ipv6Watchdog?.stop()
        ipv6Watchdog = null
        republishBonjour = null
        wirelessStartParameters = null
        closeBonjour()
        wirelessControl = null
        wirelessTunnel.set(null)
        closeBluetoothBootstrapTransport()
        activeSession?.let { session -> runCatching { session.close() } }
        activeSession = null
        wirelessConnectionProof.clear()
        if (service != null) {
            runCatching { synchronized(service) { service.releaseLocked(false) } }
                .onFailure { debugLog("VPN release failed", it) }
        }
        val info = hotspotInfo
        if (wifiBounceOnClose && info != null) {
            debugLog("wireless: Wi-Fi bounce on close fingerprint=$wifiBounceFingerprint", true)
        }
        wifiBounceOnClose = false
        hotspot?.let { manager -> runCatching { manager.close() }.onFailure { debugLog("hotspot close failed", it) } }
        hotspot = null
        hotspotInfo = null
    }

    private fun closeBonjour() {
        for (publisher in listOfNotNull(bonjour.also { bonjour = null }, bonjourIpv6.also { bonjourIpv6 = null })) {
            bonjourClosing.incrementAndGet()
            try {
                publisher.close()
                debugLog("wireless: stage=bonjour-goodbye ${publisher.lastGoodbye}", true)
            } catch (error: Throwable) {
                debugLog("Bonjour teardown failed", error)
            } finally {
                bonjourClosing.decrementAndGet()
            }
        }
    }

    /** Teardown checkpoints of a wireless restart (ES239 id 5). */
    fun awaitBonjourGoodbye(): Boolean = ControllerQuery(this, 4).invoke() as Boolean

    fun awaitIap2Closed(): Boolean = ControllerQuery(this, 5).invoke() as Boolean

    /** Whether the interface [network] no longer carries the hotspot (down or without addresses). */
    fun awaitWifiNotValidated(network: String): Boolean = runCatching {
        val nif = NetworkInterface.getByName(network) ?: return true
        !nif.isUp || nif.inetAddresses.toList().isEmpty()
    }.getOrDefault(true)

    /** A peer asked the Bonjour publisher of [generation] about [names]. */
    fun notePeerMdnsQuery(generation: Int, from: InetAddress, names: List<String>) {
        if (isStaleWirelessRun(generation)) return
        if (!peerQuerySeen) stage280("peer-mdns-query", "from=${from.hostAddress} names=${names.joinToString(",")}")
        peerQuerySeen = true
        if (names.any { it.contains("_airplay", ignoreCase = true) }) peerAskedForAirPlay = true
    }

    // ------------------------------------------------------------------ AirPlay sessions

    /**
     * The listener the VPN service gives each AirPlay session: notes the session and its first
     * frame for this controller, then passes every event on to the host.
     */
    @JvmField val airPlayListener: AirPlaySessionListener = object : AirPlaySessionListener {
        override fun onCommand(airPlaySession: AirPlaySession, type: String, body: Map<String, *>) =
            sessionListener.onCommand(airPlaySession, type, body)

        override fun onDebugLog(message: String) = sessionListener.onDebugLog(message)

        override fun onDeviceInfo(airPlaySession: AirPlaySession, deviceInfo: AirPlayDeviceInfo) =
            sessionListener.onDeviceInfo(airPlaySession, deviceInfo)

        override fun onHostUiRequested(airPlaySession: AirPlaySession) = sessionListener.onHostUiRequested(airPlaySession)

        override fun onPeerStalled(airPlaySession: AirPlaySession, stalled: Boolean) =
            sessionListener.onPeerStalled(airPlaySession, stalled)

        override fun onRemoteControlMessage(airPlaySession: AirPlaySession, streamHandle: Long, message: Map<String, *>) =
            sessionListener.onRemoteControlMessage(airPlaySession, streamHandle, message)

        override fun onSessionActive(airPlaySession: AirPlaySession) {
            activeSession = airPlaySession
            if (config.wireless) {
                val generation = wirelessGeneration.get()
                synchronized(wirelessConnectionProof) {
                    if (wirelessConnectionProof.generation != generation) wirelessConnectionProof.begin(generation, null)
                    wirelessConnectionProof.session = airPlaySession
                }
                onStatus(CarPlayStatus.RunningWireless)
                // The AirPlay session is up over Wi-Fi: the handoff is judged (GenerationTask variant 0).
                wirelessHandoffRequested.set(true)
                mainHandler.postDelayed(GenerationTask(this@CarPlayController, generation, 0), HANDOFF_TIMEOUT_MILLIS)
                maybeCompleteWirelessHandoff()
            }
            sessionListener.onSessionActive(airPlaySession)
        }

        override fun onSessionEnded(airPlaySession: AirPlaySession) {
            if (activeSession === airPlaySession) activeSession = null
            sessionListener.onSessionEnded(airPlaySession)
        }

        override fun onTransportError(message: String) = sessionListener.onTransportError(message)

        override fun onVideoFrameRendered(airPlaySession: AirPlaySession) {
            if (config.wireless) {
                val generation = wirelessGeneration.get()
                synchronized(wirelessConnectionProof) {
                    if (wirelessConnectionProof.generation == generation && wirelessConnectionProof.session === airPlaySession) {
                        wirelessConnectionProof.rendered = true
                    }
                }
                runCatching { PhonePicker.recordFirstFrame(this@CarPlayController, generation, airPlaySession) }
            }
            sessionListener.onVideoFrameRendered(airPlaySession)
        }

        override fun onVideoPlaybackUiRequested(airPlaySession: AirPlaySession) =
            sessionListener.onVideoPlaybackUiRequested(airPlaySession)
    }

    /** The Wi-Fi tunnel's iAP2 session, replaced per run; [clearIf] leaves a newer one alone. */
    class TunnelSlot : AtomicReference<Iap2Session?>(null) {
        fun clearIf(session: Iap2Session) {
            compareAndSet(session, null)
        }
    }

    /** When the USB permission dialog was last asked for (0 = none since the last clear). */
    class UsbPrompt {
        private val askedAt = AtomicLong(0L)
        fun mark() = askedAt.set(System.nanoTime())
        fun timestampNanos(): Long = askedAt.get()
        fun clear() = askedAt.set(0L)
    }

    companion object {
        private const val TAG = "xcertplay-controller"
        private const val HOTSPOT_START_MILLIS = 30_000L
        private const val HANDOFF_TIMEOUT_MILLIS = 30_000L
        /** The charging current the wired accessory declares (0x4202). */
        private const val WIRED_CHARGE_MILLIAMPS = 1_000
        private val NO_TIMEOUT = com.evvelin.xcertplay.transport.NO_TIMEOUT_MILLIS

        /** How long the usbmux version exchange of a USB open may take. */
        private const val USB_OPEN_MILLIS = 5_000L
        /** The name this app gives itself to lockdown. */
        private const val LOCKDOWN_LABEL = "xcertplay"
        /** The lockdown service that carries the wired iAP2 link. */
        private const val CARKIT_SERVICE = "com.apple.carkit.service"
        /** The lockdown service that relays the iPhone's own log. */
        private const val SYSLOG_SERVICE = "com.apple.syslog_relay"
        /** The tunnel's name on the iPhone's USB network. */
        private const val WIRED_TUNNEL_NAME = "ncm"
        /** fe80::, the link-local network the tunnel routes (/64). */
        private val LINK_LOCAL_NETWORK: InetAddress = InetAddress.getByAddress(ByteArray(16).also { it[0] = 0xFE.toByte(); it[1] = 0x80.toByte() })

        /** A lockdown host id or system BUID for a new pairing. */
        private fun newLockdownId(): String = UUID.randomUUID().toString().uppercase(Locale.ROOT)

        /** The modified EUI-64 link-local address of [mac]: fe80:: with the MAC split by ff:fe, the universal bit flipped. */
        @JvmStatic
        fun linkLocalFromMac(mac: ByteArray): Inet6Address {
            require(mac.size == 6) { "a MAC has 6 bytes" }
            val address = ByteArray(16)
            address[0] = 0xFE.toByte()
            address[1] = 0x80.toByte()
            address[8] = (mac[0].toInt() xor 0x02).toByte()
            address[9] = mac[1]
            address[10] = mac[2]
            address[11] = 0xFF.toByte()
            address[12] = 0xFE.toByte()
            address[13] = mac[3]
            address[14] = mac[4]
            address[15] = mac[5]
            return InetAddress.getByAddress(address) as Inet6Address
        }

        @JvmField val usbPrompt = UsbPrompt()

        /** The AirPlay source version announced (TXT `srcvers`) and sent in 0x4301. */
        const val SOURCE_VERSION = "950.7.1"

        /** An id kept in the AirPlay preferences under [key], made by [make] the first time. */
        private fun keptId(context: Context, key: String, make: () -> String): String {
            val prefs = AirPlayPersistence.prefs(context)
            prefs.getString(key, null)?.let { return it }
            val id = make()
            prefs.edit().putString(key, id).apply()
            return id
        }

        /** A device id in the MAC form AirPlay uses, locally administered and unicast. */
        private fun newDeviceId(): String {
            val bytes = ByteArray(6).also { SecureRandom().nextBytes(it) }
            bytes[0] = ((bytes[0].toInt() and 0xFC) or 0x02).toByte()
            return bytes.joinToString(":") { "%02X".format(it) }
        }

        /**
         * The car's battery [reading] as vehicle status: full charge and full range follow from
         * the charge and range at this percentage. The reading has no low-range warning, so none
         * is told.
         */
        @JvmStatic
        fun vehicleStatusOf(reading: BydBatteryReading): VehicleStatusSnapshot {
            val fraction = reading.percent / 100.0
            val currentWh = (reading.remainingKwh * 1000.0).toLong()
            return VehicleStatusSnapshot(
                reading.rangeKm, false, reading.percent, currentWh,
                if (fraction > 0.0) (currentWh / fraction).toLong() else 0L,
                if (fraction > 0.0) (reading.rangeKm / fraction).toInt() else 0,
                reading.charging,
            )
        }

        /**
         * Reads what an MFi coprocessor at [address] tells about itself: device and firmware
         * version, protocol major version and the length of its accessory certificate.
         */
        @JvmStatic
        fun probeMfiCandidate(transport: I2cTransport, address: Int): MfiCandidateProbe = try {
            fun register(reg: Int, length: Int) = transport.transaction(address, byteArrayOf(reg.toByte()), length)
            val device = register(0x00, 1)[0].toInt() and 0xff
            val firmware = register(0x01, 1)[0].toInt() and 0xff
            val major = register(0x02, 1)[0].toInt() and 0xff
            val certificate = register(0x30, 2).let { ((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff) }
            MfiCandidateProbe(device, firmware, major, certificate, null, null)
        } catch (error: I2cTransportException) {
            MfiCandidateProbe(null, null, null, null, null, "${error.javaClass.simpleName}: ${error.message}")
        }
    }
}

/** A short description of bytes on the wired link: their count and the first 16 in hex. */
internal fun wireSummary(bytes: ByteArray): String {
    val head = bytes.take(16).joinToString("") { "%02x".format(it) }
    return "bytes=${bytes.size} head=$head${if (bytes.size > 16) "…" else ""}"
}
