/*
 * Runs the single process-wide USB Bluetooth receiver. start claims the dongle through UsbBtDriver
 * and wires the host's callbacks, and publish then gets every status to store it, persist peer and
 * controller details, log scan changes and notify listeners. stop detaches the driver, stops it
 * and publishes its last status. Callers pair hold with release, and after a CarPlay session's
 * last release a delayed thread stops the receiver unless it was held again or a phone is still
 * linked. Over a running host, outgoing links get SDP + RFCOMM retries with backoff, dropped links
 * get the paired phones paged again, and takeIap2 hands the iAP2 stream to the controller.
 */
package com.evvelin.xcertplay.usbbt

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.util.Log

import com.evvelin.xcertplay.PowerOffReceiver
import com.evvelin.xcertplay.UsbBtPermissionReceiver
import com.evvelin.xcertplay.compat.AnyLocalBind
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.orchestration.UsbBtWait
import com.evvelin.xcertplay.orchestration.UsbBtWaitBluetooth
import com.evvelin.xcertplay.orchestration.UsbBtWaitStale
import com.evvelin.xcertplay.transport.UsbBluetoothHci

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

object UsbBtSession {
    /**
     * Application context stored by start; publish persists peer names and controller details only
     * once it is set.
     */
    @Volatile
    internal var appContext: Context? = null

    /**
     * Non-null from a successful start until stop; background threads compare driver?.host with
     * their own host to notice a stop or a restart.
     */
    @Volatile
    internal var driver: UsbBtDriver? = null

    /**
     * Last status given to publish, polled by awaitReady.
     */
    @Volatile
    internal var lastStatus: Status? = null

    /**
     * Last scan text logged, so publish logs only changes.
     */
    @Volatile
    var loggedScan: String? = null

    @JvmField
    @Volatile
    var pairingPrompt: ((Any?) -> Any?)? = null

    @JvmField
    @Volatile
    var pairingPromptEnded: ((Any?) -> Any?)? = null

    var permissionReceiver: BroadcastReceiver? = null

    @Volatile
    var permissionResult: ((Boolean) -> Unit)? = null

    /**
     * Bumped by hold, release and stop; a delayed release thread stops the receiver only if the
     * value it captured is still current.
     */
    var releaseGeneration: Int = 0

    /**
     * Registered at most once per process by watchShutdown; it runs stop when the runtime exits.
     */
    var shutdownHook: Thread? = null

    var shutdownReceiver: BroadcastReceiver? = null

    /**
     * Set by hold(true) and cleared by stop; release schedules the delayed stop only while it is
     * set.
     */
    var startedForCarPlay: Boolean = false

    /** What the last start after the USB permission gave ([maybeStart]); a waiting wireless start reads it ([takeIap2]). */
    @Volatile
    var lastStart: StartResult? = null

    /**
     * Number of hold calls not yet released, never decremented below zero; releaseForExit sets it
     * back to zero.
     */
    internal var holders: Int = 0

    /**
     * Collects the iAP2 RFCOMM DLC offered by the RFCOMM services, whether the iPhone or this side
     * opened it; takeIap2 takes it, and start and stop reset it.
     */
    internal val iap2: UsbBtIap2Link = UsbBtIap2Link()

    /**
     * Each listener is called with every published status; the set lets listeners be added or
     * removed while publish iterates.
     */
    internal val listeners: CopyOnWriteArraySet<(Status) -> Unit> = CopyOnWriteArraySet()

    /**
     * Round-robin index into the paired addresses used by reconnectPairedIphone.
     */
    internal var nextPeer: Int = 0

    /** Disconnections of the running host already seen; a new one that dropped a link pages again. */
    private var dropsSeen = 0

    /** The host whose dropped phone is being paged again, null when none is. */
    @Volatile
    private var pagingAfterDrop: UsbBtHost? = null

    /**
     * Per connection handle, how many SDP + RFCOMM retries have been scheduled; the count is the
     * backoff exponent and is removed once iAP2 is open or the link has gone.
     */
    internal val openRetries: ConcurrentHashMap<Int, Int> = ConcurrentHashMap()

    // Broadcasts after which the dongle is let go (power off, ignition off)
    val RELEASE_ACTIONS: List<String> = listOf(
        "android.intent.action.ACTION_SHUTDOWN",
        "android.intent.action.ACC_OFF",
        "android.intent.action.ACTION_ACC_OFF",
        "com.android.intent.action.ACC_OFF",
        "android.intent.action.ACTION_SHUTDOWN_IPO"
    )

    /**
     * Returns the first attached USB device that UsbBluetoothHci finds an HCI interface on,
     * without checking permission; null with no USB service, no such device or any exception.
     */
    @JvmStatic
    fun attachedDongle(context: Context): UsbDevice? {
        return runCatching {
            val manager = context.applicationContext.getSystemService("usb") as? UsbManager
                ?: return null
            manager.deviceList.values.firstOrNull { device -> UsbBluetoothHci.hciInterface(device) != null }
        }.getOrNull()
    }

    /**
     * Polls lastStatus every 50 ms until it reaches DISCOVERABLE, FAILED or STOPPED; on timeout
     * returns the latest phase, or IDLE when nothing was published yet.
     */
    @JvmStatic
    fun awaitReady(timeoutMillis: Long): Phase {
        // Deadline in nanoTime units: 2000 ms gives now + 2,000,000,000 ns.
        val deadline = timeoutMillis * 1000000L + System.nanoTime()
        while (System.nanoTime() < deadline) {
            val phase = lastStatus?.phase
            if (phase != null && (phase == Phase.DISCOVERABLE || phase == Phase.FAILED
                        || phase == Phase.STOPPED)
            ) {
                return phase
            }
            Thread.sleep(50L)
        }
        return lastStatus?.phase ?: Phase.IDLE
    }

    @JvmStatic
    fun connectedAddresses(): List<BdAddr> {
        val host = driver?.host ?: return emptyList()
        // Copies the addresses while holding the host's monitor, the same lock setDiscoverable
        // takes, so callers get a snapshot.
        return synchronized(host) {
            host.connections.values.toList()
        }
    }

    @JvmStatic
    fun dongle(context: Context): UsbDevice? {
        val applicationContext = context.applicationContext ?: context
        // Reports no dongle unless external Bluetooth is switched on or a force claim is armed.
        if (!UsbBtSettings.enabled(applicationContext) && !UsbBtSettings.forceClaimArmed(applicationContext)) {
            return null
        }
        return attachedDongle(context)
    }

    // Keeps the link and retries SDP + RFCOMM with a growing delay until iAP2 is open
    @JvmStatic
    fun dropUnlessIap2Open(host: UsbBtHost, handle: Int) {
        if (iap2.current?.isOpen() == true) {
            openRetries.remove(handle)
            return
        }
        val attempt = openRetries[handle] ?: 0
        openRetries[handle] = attempt + 1
        // Delay doubles per attempt and is capped: attempts 0, 1, 2 and 3 wait 1, 2, 4 and 8 s,
        // attempt 4 gives 16 s cut to 10 s, and every later attempt waits 10 s.
        var delayMs = 1000L shl attempt.coerceIn(0, 4)
        if (delayMs > 10000L) {
            delayMs = 10000L
        }
        // Only the first scheduling is logged, so the retry chain does not repeat this message.
        if (attempt == 0) {
            Log.i(
                "RenbeDorUsbBt",
                "outgoing link: no iAP2 on it; link kept (#289), SDP + RFCOMM again in ${delayMs / 1000}s (backoff, cap 10s)"
            )
        }
        val thread = Thread(Runnable {
            try {
                Thread.sleep(delayMs)
            } catch (e: InterruptedException) {
                return@Runnable
            }
            // The retry is abandoned when the receiver was stopped or restarted with another host
            // during the wait.
            if (driver?.host != host) {
                return@Runnable
            }
            val link = host.currentLink()
            // The link is gone or replaced by another handle, so its retry count is dropped.
            if (link == null || link.handle != handle) {
                openRetries.remove(handle)
                return@Runnable
            }
            if (iap2.current?.isOpen() == true) {
                openRetries.remove(handle)
                return@Runnable
            }
            Log.i("RenbeDorUsbBt", "outgoing link: retry ${attempt + 1} of SDP + RFCOMM on the kept link (#289)")
            // When openIap2OnLink reports false, the next retry is scheduled at once with a longer
            // delay; on true, the OutgoingLinkCallback answers drive the next step.
            if (!host.openIap2OnLink(handle)) {
                dropUnlessIap2Open(host, handle)
            }
        }, "usb-bt-iap2-retry")
        // Daemon, so a sleeping retry does not keep the process alive.
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Hands the iPhone's iAP2 stream to the controller: waits up to [timeoutMillis] for an open
     * RFCOMM DLC the iPhone opened on the receiver. UsbBtWaitStale.INSTANCE: the receiver is not
     * running; UsbBtWaitStale.ALTERNATE_INSTANCE: it runs but no stream came in time. Throws
     * [UsbBtDrivenByKernelException] when the last start found the head unit's driver keeping it.
     */
    @JvmStatic
    @Throws(InterruptedException::class, UsbBtDrivenByKernelException::class)
    fun takeIap2(timeoutMillis: Long): UsbBtWait {
        if (!isRunning()) {
            (lastStart as? StartResult.DrivenByKernel)?.let { throw UsbBtDrivenByKernelException(it.evidence) }
            return UsbBtWaitStale.INSTANCE
        }
        val dlc = iap2.take(timeoutMillis) ?: return UsbBtWaitStale.ALTERNATE_INSTANCE
        return UsbBtWaitBluetooth(dlc)
    }

    @JvmStatic
    fun hasPermission(context: Context, device: UsbDevice): Boolean {
        return runCatching {
            (context.applicationContext.getSystemService("usb") as UsbManager).hasPermission(device)
        }.getOrDefault(false)
    }

    @JvmStatic
    fun isRunning(): Boolean {
        val driver = driver
        // A stopped session has driver null; a driver that is not running or already closed also
        // counts as not running.
        return driver != null && driver.running && !driver.closed
    }

    @JvmStatic
    fun publish(status: Status) {
        lastStatus = status
        val context = appContext
        if (context != null) {
            val peer = status.peer
            if (peer != null) {
                val name = peer.name
                if (name != null) {
                    val address = peer.address
                    // Writes only when the stored name differs, so repeated statuses do not
                    // rewrite preferences.
                    if (UsbBtSettings.prefs(context).getString("peer_name_" + address.key(), null) != name) {
                        UsbBtSettings.prefs(context).edit().putString("peer_name_" + address.key(), name).apply()
                    }
                }
            }
            if (status.phase == Phase.DISCOVERABLE) {
                val controller = status.controller
                val address = controller.address?.toString()
                if (address != null) {
                    val preferences = UsbBtSettings.prefs(context)
                    val version = controller.version
                    // -1 marks an unknown version, the same default getInt returns, so an unknown
                    // version already stored compares equal and is not written again.
                    val lmpVersion = version?.lmpVersion ?: -1
                    val manufacturer = version?.manufacturer ?: -1
                    if (preferences.getString("controller_address", null) != address
                        || preferences.getInt("controller_lmp", -1) != lmpVersion
                        || preferences.getInt("controller_manufacturer", -1) != manufacturer
                    ) {
                        preferences.edit().putString("controller_address", address)
                            .putInt("controller_lmp", lmpVersion)
                            .putInt("controller_manufacturer", manufacturer).apply()
                    }
                }
            }
        }

        // For example, DISCOVERABLE with discoverable and discoverableOffByPerson both false reads
        // as iPhone connected; any other phase gives null, which resets loggedScan without
        // logging.
        val scan: String?
        if (status.phase == Phase.DISCOVERABLE) {
            if (status.discoverable) {
                scan = "on (automatic)"
            } else if (status.discoverableOffByPerson) {
                scan = "off (switched off by the person until restart)"
            } else {
                scan = "off (iPhone connected)"
            }
        } else {
            scan = null
        }

        if (scan != loggedScan) {
            loggedScan = scan
            if (scan != null) {
                Log.i("RenbeDorUsbBt", "usb bt discoverable: $scan")
            }
        }

        for (listener in listeners) {
            listener(status)
        }

        // A link that dropped (not one this side closed, reason 0x16) has its paired phone paged again.
        val host = driver?.host
        // Comparing the host's running count with dropsSeen handles a batch of new disconnections
        // once, even if several came between two statuses; only the last reason decides.
        if (host != null && host.disconnections != dropsSeen) {
            dropsSeen = host.disconnections
            if (host.lastDisconnectReason != 0x16) pageAfterDrop(host)
        }

        // stop runs on its own thread rather than inside this status callback; if stop's final
        // publish is FAILED again, that second stop finds driver null and returns.
        if (status.phase == Phase.FAILED) {
            val thread = Thread({ stop() }, "usb-bt-stop")
            thread.isDaemon = true
            thread.start()
        }
    }

    @JvmStatic
    fun reconnectPairedIphone(): String? {
        val host = driver?.host ?: return null
        if (host.connectedPeers <= 0 && !host.isPaging) {
            val addresses = host.linkKeys.addresses()
            if (!addresses.isEmpty()) {
                // With two paired phones, successive calls page addresses 0, 1, 0 and so on.
                val addr = addresses[nextPeer++ % addresses.size]
                if (host.connectTo(addr)) {
                    return addr.redacted()
                }
            }
        }
        return null
    }

    /**
     * Pages the paired phones again (reconnectPairedIphone) after [host] lost its link, spaced by
     * the reconnector's backoff, until a link is back (the host then secures it and opens iAP2),
     * no phone is paired any more, or the host is stopped.
     */
    private fun pageAfterDrop(host: UsbBtHost) {
        // One paging thread per host: a further drop while it runs returns here.
        if (pagingAfterDrop === host) return
        pagingAfterDrop = host
        val reconnector = UsbBtReconnector(SystemClock::elapsedRealtime)
        val thread = Thread({
            try {
                var reason = ReconnectReason.LINK_LOST
                while (driver?.host === host) {
                    // Any current link ends the loop, since the host goes on to secure it itself.
                    val link = if (host.currentLink() != null) BtLinkState.UNENCRYPTED else if (host.isPaging) BtLinkState.PAGING else BtLinkState.NONE
                    if (link == BtLinkState.UNENCRYPTED) break
                    val channel = if (iap2.current?.isOpen() == true) Iap2ChannelState.OPEN else Iap2ChannelState.NONE
                    // The first call passes LINK_LOST and later ones TICK every 250 ms; the
                    // reconnector's backoff decides when PAGE comes, ASK_TO_PAIR or USE_IAP2 end
                    // the loop, and any other action waits for the next tick.
                    val action = reconnector.next(reason, link, channel, host.linkKeys.count() > 0)
                    if (action == ReconnectAction.PAGE) reconnectPairedIphone()
                    if (action == ReconnectAction.ASK_TO_PAIR || action == ReconnectAction.USE_IAP2) break
                    reason = ReconnectReason.TICK
                    Thread.sleep(250L)
                }
            } catch (e: InterruptedException) {
                // stopped
            } finally {
                // Cleared only if still this host's marker, so a later drop can start a fresh
                // paging thread.
                if (pagingAfterDrop === host) pagingAfterDrop = null
            }
        }, "usb-bt-page-again")
        thread.isDaemon = true
        thread.start()
    }

    @JvmStatic
    fun setDiscoverable(on: Boolean): Boolean {
        val host = driver?.host ?: return false
        synchronized(host) {
            if (host.status.phase != Phase.DISCOVERABLE) {
                return false
            }
            host.publish(host.status.copy(discoverableOffByPerson = !on))
            host.applyAutoScan()
            return true
        }
    }

    @Synchronized
    fun hold(carPlay: Boolean) {
        // Each hold bumps releaseGeneration, which makes any pending delayed stop return without
        // stopping; carPlay arms the delayed stop for later releases.
        holders++
        releaseGeneration++
        if (carPlay) {
            startedForCarPlay = true
        }
    }

    // After the last holder leaves, waits 45 s before stopping unless someone held it again meanwhile
    @Synchronized
    fun release() {
        if (holders > 0) {
            holders--
        }
        // Only a session held for CarPlay stops on release; otherwise the count just drops.
        if (holders <= 0 && startedForCarPlay) {
            // The thread keeps this generation: release bumping it to 5, then a hold within 45 s
            // making it 6, makes the thread return without stopping.
            val generation = ++releaseGeneration
            val thread = Thread(Runnable {
                try {
                    Thread.sleep(45000L)
                } catch (e: InterruptedException) {
                    return@Runnable
                }
                // Rechecked under the object lock, which hold, release and stop also take.
                synchronized(this@UsbBtSession) {
                    if (generation != releaseGeneration || holders > 0 || !startedForCarPlay) {
                        return@Runnable
                    }
                    val connectedPeers = driver?.host?.connectedPeers ?: 0
                    if (connectedPeers <= 0) {
                        Log.i("RenbeDorUsbBt", "wireless CarPlay ended 45s ago; stopping USB Bluetooth")
                        stop()
                        return@Runnable
                    }
                    Log.i(
                        "RenbeDorUsbBt",
                        "wireless CarPlay ended 45s ago but the iPhone's Bluetooth link is up: keeping USB Bluetooth running (#289)"
                    )
                }
            }, "usb-bt-release")
            thread.isDaemon = true
            thread.start()
        }
    }

    /**
     * Drops all holders and stops on a separate thread without the 45 s wait; stop itself clears
     * startedForCarPlay.
     */
    fun releaseForExit(why: String) {
        synchronized(this) {
            holders = 0
        }
        if (driver == null) {
            return
        }
        Log.i("RenbeDorUsbBt", "$why: releasing the USB Bluetooth receiver")
        val thread = Thread({ stop() }, "usb-bt-release")
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Registers the permission receiver only once, retrying at the next call if registration
     * threw, then asks UsbManager for access with a broadcast aimed at this package's action.
     */
    fun requestPermission(context: Context, device: UsbDevice) {
        val applicationContext = context.applicationContext ?: context
        val manager = applicationContext.getSystemService("usb") as UsbManager
        synchronized(this) {
            if (permissionReceiver == null) {
                // A grant switches the receiver on and starts it (maybeStart); either answer
                // reaches permissionResult.
                val receiver = UsbBtPermissionReceiver(applicationContext)
                runCatching {
                    // The answer comes back through this app's own PendingIntent (Android 13+
                    // wants the export flag said out loud).
                    val filter = IntentFilter(applicationContext.packageName + ".USB_BT_PERMISSION")
                    if (RealApi.SDK_INT >= 33) {
                        applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        applicationContext.registerReceiver(receiver, filter)
                    }
                    permissionReceiver = receiver
                }.onFailure { t ->
                    Log.w(
                        "RenbeDorUsbBt",
                        "usb bt receiver: permission receiver not registered: ${t.javaClass.simpleName}"
                    )
                }
            }
        }
        // Made explicit to this package and matching the filter's action, so the answer reaches
        // the receiver registered above.
        val broadcast = PendingIntent.getBroadcast(
            applicationContext, 0,
            Intent(applicationContext.packageName + ".USB_BT_PERMISSION").setPackage(applicationContext.packageName),
            AnyLocalBind.flags()
        )
        Log.i(
            "RenbeDorUsbBt",
            "usb bt receiver: asking Android's USB permission for the dongle (#289: the answer starts the receiver)"
        )
        manager.requestPermission(device, broadcast)
    }

    /** Starts the receiver after the USB permission was granted, unless it already runs. */
    fun maybeStart(context: Context) {
        if (isRunning()) return
        val result = start(context)
        // Stored whatever the outcome, so a waiting takeIap2 can turn DrivenByKernel into an
        // exception.
        lastStart = result
        Log.i("RenbeDorUsbBt", "usb bt receiver: start after USB permission: ${result.javaClass.simpleName}")
    }

    @Synchronized
    fun start(context: Context): StartResult {
        if (isRunning()) {
            return StartResult.AlreadyRunning
        }
        val appContext = context.applicationContext ?: context
        val forceClaimArmed = UsbBtSettings.forceClaimArmed(appContext)
        // An armed force claim switches the setting on persistently, so the check below passes.
        if (!UsbBtSettings.enabled(appContext) && forceClaimArmed) {
            UsbBtSettings.setEnabled(appContext, true)
            Log.i(
                "RenbeDorUsbBt",
                "external Bluetooth switched on for this start: CarPlay succeeded over the receiver before (#283)"
            )
        }
        if (!UsbBtSettings.enabled(appContext)) {
            Log.i("RenbeDorUsbBt", "external Bluetooth is switched off in Settings; not starting")
            // A switched-off setting is reported as NoDongle.
            return StartResult.NoDongle
        }
        // Without a USB service it returns before appContext is stored.
        val manager = appContext.getSystemService("usb") as? UsbManager
            ?: return StartResult.NoUsbHost
        this.appContext = appContext
        val identity = UsbBtIdentity(UsbBtSettings.name(appContext), 2098184, 1, 1)
        // Clears any stale iAP2 stream before the new driver can offer one.
        iap2.reset()
        val service = RfcommL2capService(setOf(1), { iap2.offer(it) }, { }, null)
        val result = UsbBtDriver.open(
            manager, identity, PreferencesLinkKeyStore(appContext, 0), mapOf(3 to service),
            { status -> publish(status) }, forceClaimArmed
        )
        return when (result) {
            is UsbBtDriver.OpenResult.Started -> {
                // Set first, so isRunning and the callbacks' driver?.host checks see this host.
                driver = result.driver
                // publish compares the new host's disconnection count against this, so paging
                // follows only drops that happen after this start.
                dropsSeen = 0
                watchShutdown(appContext)
                openRetries.clear()
                result.driver.host.log = { message -> Log.i("RenbeDorUsbBt", message) }
                // An encrypted outgoing link asks the iPhone's SDP server for its iAP2 RFCOMM
                // channel, then connects it (OutgoingLinkCallback); a failed step goes into the
                // backoff retries instead of dropping the link.
                result.driver.host.outgoingLinkReady = { handle ->
                    val host = result.driver.host
                    host.openL2cap(
                        handle, 1,
                        SdpRfcommChannelQuery(UsbBtIdentity.IAP2_IPHONE_UUID, OutgoingLinkCallback(host, handle, 0)),
                        OutgoingLinkCallback(host, handle, 1),
                    )
                }
                result.driver.host.pairingConfirmer = { SdpServerLambda(28).invoke(it) }
                result.driver.host.pairingEnded = { SdpServerLambda(29).invoke(it) }
                StartResult.Started
            }
            is UsbBtDriver.OpenResult.NoDongle -> StartResult.NoDongle
            is UsbBtDriver.OpenResult.NeedsPermission -> StartResult.NeedsPermission(result.device)
            is UsbBtDriver.OpenResult.Failed -> StartResult.Failed(result.reason)
            is UsbBtDriver.OpenResult.DrivenByKernel -> StartResult.DrivenByKernel(result.evidence)
        }
    }

    @Synchronized
    fun stop() {
        startedForCarPlay = false
        releaseGeneration++
        val current = driver ?: return
        driver = null
        iap2.reset()
        current.stop()
        publish(current.host.status)
    }

    /**
     * Both the power-off receiver and the shutdown hook end in stop; each is registered once, and
     * a failed registration is tried again at the next start.
     */
    private fun watchShutdown(context: Context) {
        if (shutdownReceiver == null) {
            runCatching {
                val receiver = PowerOffReceiver(this)
                val filter = IntentFilter()
                for (action in RELEASE_ACTIONS) {
                    filter.addAction(action)
                }
                // The ignition-off broadcasts come from the car's own services, another process.
                if (RealApi.SDK_INT >= 33) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
                } else {
                    context.registerReceiver(receiver, filter)
                }
                shutdownReceiver = receiver
            }.onFailure { t ->
                Log.w("RenbeDorUsbBt", "power-off receiver not registered: ${t.javaClass.simpleName}")
            }
        }

        if (shutdownHook == null) {
            try {
                val hook = Thread({ stop() }, "usb-bt-release-at-exit")
                Runtime.getRuntime().addShutdownHook(hook)
                shutdownHook = hook
            } catch (e: Throwable) {
                // the runtime refused the hook; carry on without it
            }
        }
    }

    /**
     * Outcome of start; DrivenByKernel and Failed carry their evidence or reason for the caller.
     */
    sealed class StartResult {
        object AlreadyRunning : StartResult()

        class DrivenByKernel(val evidence: UsbBtClaimPolicy.Evidence) : StartResult()

        class Failed(val reason: String?) : StartResult()

        class NeedsPermission(device: UsbDevice) : StartResult()

        object NoDongle : StartResult()

        object NoUsbHost : StartResult()

        object Started : StartResult()
    }
}
