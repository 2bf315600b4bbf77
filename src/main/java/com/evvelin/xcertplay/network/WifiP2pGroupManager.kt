package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.HandlerThread
import android.os.Looper
import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.CarPlayHostCallback
import com.evvelin.xcertplay.CreateGroupListener
import com.evvelin.xcertplay.DiPlayActivityLambda140
import com.evvelin.xcertplay.HotspotDetailsShown
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.closeCompat
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import com.evvelin.xcertplay.transport.IphoneUsbMatcher
import com.evvelin.xcertplay.usbbt.PreferencesLinkKeyStore
import java.io.IOException
import java.io.InterruptedIOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Brings up the head unit's own Wi-Fi Direct group (this device is the group owner) under the
 * app's hotspot name and password, for the iPhone to join.
 *
 * One [start] is one [StartAttempt]: a private callback thread and P2P channel, a pre-start check
 * that no other group is up ([WifiP2pStartCheck]), then the creation plan of
 * [ObjectsCompat.create] (below Android 10, [ObjectsCompat.createLegacyForced]), each planned
 * request going through [handleCreationRequest]. Callbacks
 * compare their attempt with [startAttempt] by identity and ignore superseded ones; all shared
 * state is guarded by [stateLock], whose waiters are woken with notifyAll.
 */
class WifiP2pGroupManager(
    context: Context,
    @JvmField val diagnostic: (String) -> Unit,
) : WirelessHotspotManager {

    private val appContext: Context = context.applicationContext ?: context

    @JvmField
    val p2pManager: WifiP2pManager = requireNotNull(
        appContext.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?
    ) { "Wi-Fi Direct is not available on this head unit" }

    /** The remembered P2P configuration that last carried a confirmed CarPlay session. */
    val configurationMemory = PreferencesLinkKeyStore(appContext, 2)

    /** Guards every field below; waiters are woken with notifyAll. */
    val stateLock = java.lang.Object()

    @Volatile
    internal var startAttempt: StartAttempt? = null

    @Volatile
    var closed = false

    /** True once the current attempt's group creation succeeded. */
    @Volatile
    var created = false

    /** The group name asked for (null below Android 10, where the system names the group). */
    @Volatile
    var requestedName: String? = null

    /** The name of the owned group seen after a successful create. */
    @Volatile
    var observedCreatedName: String? = null

    /** The group handed to the iPhone by the current attempt. */
    @Volatile
    internal var group: WifiP2pGroup? = null

    /** The network handed out by the current attempt. */
    @Volatile
    internal var info: WirelessHotspotInfo? = null

    /** Stores the attempt's configuration once CarPlay over it is confirmed. */
    @Volatile
    internal var confirmAction: WifiP2pGroupAction? = null

    override fun start(timeoutMillis: Long): WirelessHotspotInfo {
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "WifiP2pGroupManager.start must not run on the main thread"
        }
        require(timeoutMillis > 0L) { "timeoutMillis must be positive" }
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        val attempt = StartAttempt()
        val thread = HandlerThread("wifi-p2p-group").also { it.start() }
        attempt.thread = thread
        val superseded = synchronized(stateLock) {
            if (closed) {
                thread.quitSafely()
                throw IOException("Wi-Fi Direct manager is closed")
            }
            val previous = startAttempt?.also { stopLocked(it) }
            startAttempt = attempt
            created = false
            observedCreatedName = null
            group = null
            info = null
            previous
        }
        superseded?.let { stop(it) }
        val channel = p2pManager.initialize(appContext, thread.looper, WifiP2pChannelListener(this, attempt))
            ?: run {
                stop(attempt)
                throw IOException("Wi-Fi Direct channel could not be opened")
            }
        attempt.channel = channel
        try {
            val station = readStation()
            // Android takes a group name only in the "DIRECT-xy" form: this install's name follows it.
            val words = HotspotDetailsShown.Words(
                "DIRECT-" + RenbeDorHotspotName.suffix(appContext).take(2) + "-" + RenbeDorHotspotName.chosenName(appContext),
                RenbeDorHotspotName.chosenPassword(appContext),
            )
            // Below Android 10 the group cannot be named, so any group this device owns is ours.
            requestedName = if (RealApi.SDK_INT >= 29) words.name else null
            // A group of ours left from an earlier run is removed; any other group that is up
            // makes the start check ask for a reset.
            requestedName?.let { removeGroup(channel, true, it) }
            // A Wi-Fi bounce armed by the no-TCP recovery names the group the iPhone knew: it goes
            // down before the new one comes up.
            TunTeardown.take()?.let { (ssid, _) ->
                diagnostic("Wi-Fi P2P bounce: removing the group the iPhone joined before")
                if (ssid != requestedName) removeGroup(channel, true, ssid)
            }
            WifiP2pStartCheck(this, attempt, false, channel).invoke()
            val remembered = configurationMemory.read()
            val record = remembered ?: P2pConfigurationMemory.Record(
                "", P2pCreationRequest(P2pCreationMode.SYSTEM_DEFAULT, null), station.reportedFrequency,
            )
            val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            val fiveGhz = runCatching { wifi?.is5GHzBandSupported }.getOrNull()
            val timeoutNanos = deadline - System.nanoTime()
            val recover = { removeGroup(channel, true, observedCreatedName ?: requestedName) }
            val create = WifiP2pCreationCallback(this, attempt, timeoutNanos, false, words, record, channel, REQUEST_POLL_NANOS)
            // Below Android 10 a group cannot be asked for on a frequency: the channel is set first
            // through the hidden setter, so the iPhone is told the channel the group was set to.
            val request = if (RealApi.SDK_INT >= 29) {
                ObjectsCompat.create(station.reportedFrequency, recover, remembered?.request, fiveGhz, create)
            } else {
                ObjectsCompat.createLegacyForced(
                    P2pLegacyChannel.candidates(station.reportedFrequency, fiveGhz), { setLegacyChannel(channel, it ?: 0) }, recover, create,
                )
            }
            val result = info ?: throw IOException("Wi-Fi Direct group was not reported")
            diagnostic("Wi-Fi P2P group up mode=${request.mode} frequency=${result.frequencyMHz} iface=${result.interfaceName}")
            return result
        } catch (failure: P2pCreateRejected) {
            stop(attempt)
            val wrapped = RetainedP2pGroup.afterCreateRejection(failure, failure.reason)
            throw wrapped as? IOException ?: IOException(wrapped)
        } catch (failure: IOException) {
            stop(attempt)
            throw failure
        } catch (failure: RuntimeException) {
            stop(attempt)
            throw failure
        }
    }

    /** Throws when [attempt] was superseded, stopped or failed, or the manager closed. */
    @Throws(IOException::class)
    internal fun ensureStartActive(attempt: StartAttempt) {
        synchronized(stateLock) {
            if (closed) throw IOException("Wi-Fi Direct manager is closed")
            if (startAttempt !== attempt || attempt.stopped) throw IOException("Wi-Fi Direct start superseded")
            attempt.failure?.let { throw it }
        }
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Wi-Fi Direct start interrupted")
    }

    /** Waits on [stateLock] (which the caller holds) for at most [nanos]. */
    @Throws(IOException::class)
    fun waitNanos(nanos: Long) {
        if (nanos <= 0L) return
        try {
            stateLock.wait(nanos / 1_000_000L, (nanos % 1_000_000L).toInt())
        } catch (interrupted: InterruptedException) {
            Thread.currentThread().interrupt()
            throw InterruptedIOException("Wi-Fi Direct start interrupted")
        }
    }

    /** The station side of the Wi-Fi radio: its supplicant state and frequency, when readable. */
    internal fun readStation(): Station {
        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val connection = runCatching { wifi?.connectionInfo }.getOrNull()
        val frequency = connection?.frequency?.takeIf { it > 0 }
        return Station(connection?.supplicantState, frequency)
    }

    /**
     * Wi-Fi must be on and Wi-Fi Direct enabled. With [strict], a station that is still joining a
     * network is refused too, because the group would race its channel choice.
     */
    @Throws(IOException::class)
    internal fun checkPrerequisites(station: Station, strict: Boolean) {
        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        if (wifi != null && !wifi.isWifiEnabled) throw IOException("Wi-Fi is off; switch the head unit's Wi-Fi on")
        if (RealApi.SDK_INT >= 29) {
            val channel = startAttempt?.channel
            if (channel != null) {
                val state = AtomicReference<Any?>()
                val latch = CountDownLatch(1)
                p2pManager.requestP2pState(channel, WifiP2pStateCallback(state, latch))
                if (awaitLatch(latch, REQUEST_POLL_NANOS) && state.get() == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                    throw IOException("Wi-Fi Direct is disabled on this head unit")
                }
            }
        }
        if (strict && station.state in JOINING) {
            throw IOException("Wi-Fi is still joining a network (${station.state}); retry in a moment")
        }
    }

    /**
     * Asks for the current group once and waits at most [timeoutNanos] for the answer. With
     * [requireGroup], no answer in time is a failure; otherwise it reads as no group.
     */
    @Throws(IOException::class)
    internal fun requestGroupInfo(
        attempt: StartAttempt,
        channel: WifiP2pManager.Channel,
        timeoutNanos: Long,
        requireGroup: Boolean,
    ): WifiP2pGroup? {
        ensureStartActive(attempt)
        val reference = AtomicReference<Any?>()
        val latch = CountDownLatch(1)
        p2pManager.requestGroupInfo(channel, WifiP2pGroupInfoListener(attempt, this, reference, latch))
        if (!awaitLatch(latch, timeoutNanos)) {
            if (requireGroup) throw IOException("Wi-Fi Direct did not report its group")
            return null
        }
        return reference.get() as WifiP2pGroup?
    }

    /**
     * Removes the group only when this device owns it and its name is [name]; with [wait], waits
     * up to 2 s for the removal to be answered.
     */
    fun removeGroup(channel: WifiP2pManager.Channel, wait: Boolean, name: String?) {
        val latch = CountDownLatch(1)
        try {
            p2pManager.requestGroupInfo(channel, WifiP2pGroupInfoListener(latch, name, this, channel))
        } catch (failure: RuntimeException) {
            diagnostic("Wi-Fi P2P cleanup failed ${failure.javaClass.simpleName}")
            return
        }
        if (wait && !awaitLatch(latch, TimeUnit.SECONDS.toNanos(2))) {
            diagnostic("Wi-Fi P2P cleanup unanswered")
        }
    }

    /**
     * Sets the group's operating [number] (0: the system's choice) through the hidden setter and
     * waits for its answer; true when it was taken.
     */
    private fun setLegacyChannel(channel: WifiP2pManager.Channel, number: Int): Boolean {
        val answer = AtomicReference<Any?>()
        val latch = CountDownLatch(1)
        return CarPlayHostCallback(p2pManager, channel, number).invoke(P2pLegacyChannelAwaitListener(answer, latch)) == true &&
            awaitLatch(latch, REQUEST_POLL_NANOS) && (answer.get() as Pair<*, *>).first == P2pLegacyChannel.Outcome.OK
    }

    /** The name of a WifiP2pManager failure code. */
    fun failureReason(code: Int): String = when (code) {
        WifiP2pManager.ERROR -> "error"
        WifiP2pManager.P2P_UNSUPPORTED -> "p2p_unsupported"
        WifiP2pManager.BUSY -> "busy"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "no_service_requests"
        else -> "unknown"
    }

    /** Clients joined to the group this manager created, or null when the group cannot be read. */
    override fun associatedClients(): Int? {
        val channel = startAttempt?.channel ?: return null
        val count = AtomicReference<Any?>()
        val done = CountDownLatch(1)
        p2pManager.requestGroupInfo(channel, DiPlayActivityLambda140(this, count, done))
        if (!awaitLatch(done, TimeUnit.SECONDS.toNanos(1))) return null
        return count.get() as Int?
    }

    /** Remembers the configuration that carried this confirmed session, for the next start. */
    override fun onCarPlayConfirmed() {
        val action = confirmAction ?: return
        confirmAction = null
        runCatching { action.invoke() }.onFailure {
            diagnostic("Wi-Fi P2P configuration not remembered: ${it.javaClass.simpleName}")
        }
    }

    override fun close() {
        val attempt = synchronized(stateLock) {
            if (closed) return
            closed = true
            stateLock.notifyAll()
            startAttempt
        }
        if (attempt != null) stop(attempt)
    }

    /** Removes the attempt's own group, then closes its channel and callback thread. */
    private fun stop(attempt: StartAttempt) {
        // Read before stopLocked clears it: only a group this attempt created is removed.
        val ownGroup = synchronized(stateLock) {
            val createdHere = attempt.createSucceeded
            stopLocked(attempt)
            createdHere
        }
        attempt.channel?.let { channel ->
            if (ownGroup) removeGroup(channel, true, observedCreatedName ?: requestedName)
            runCatching { channel.closeCompat() }
        }
        attempt.thread?.quitSafely()
    }

    private fun stopLocked(attempt: StartAttempt) {
        attempt.stopped = true
        if (startAttempt === attempt) created = false
        stateLock.notifyAll()
    }

    /** Builds what the iPhone is told about [group], which was created for [request]. */
    internal fun describe(group: WifiP2pGroup, words: HotspotDetailsShown.Words, request: P2pCreationRequest): WirelessHotspotInfo {
        val iface = group.`interface` ?: throw IOException("Wi-Fi Direct group has no interface")
        val frequency = (if (RealApi.SDK_INT >= 29) group.frequency.takeIf { it > 0 } else null) ?: request.frequencyMHz
        val channel = frequency?.let { ObjectsCompat.wifiFrequencyMhzToChannel(it) } ?: 0
        val band = when (frequency) {
            null -> "Auto"
            in 2412 until 2485 -> "2.4 GHz"
            in 5160 until 5896 -> "5 GHz"
            in 5955 until 7116 -> "6 GHz"
            else -> "Auto"
        }
        return WirelessHotspotInfo(
            group.networkName ?: words.name,
            group.passphrase ?: words.password,
            Iap2WirelessSecurity.WPA_WPA2,
            channel,
            frequency,
            group.owner?.deviceAddress,
            iface,
            hostAddress(iface),
            band,
            WirelessHotspotBackend.WIFI_P2P,
        )
    }

    companion object {
        /** How long one group, state or removal request may stay unanswered. */
        const val REQUEST_POLL_NANOS = 1_000_000_000L

        private val JOINING = setOf(
            SupplicantState.ASSOCIATING,
            SupplicantState.AUTHENTICATING,
            SupplicantState.FOUR_WAY_HANDSHAKE,
            SupplicantState.GROUP_HANDSHAKE,
        )

        internal fun awaitLatch(latch: CountDownLatch, nanos: Long): Boolean = try {
            latch.await(nanos.coerceAtLeast(0L), TimeUnit.NANOSECONDS)
        } catch (interrupted: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }

        /** The interface's link-local IPv6 address (scoped), else its IPv4 address, else null. */
        internal fun hostAddress(iface: String): InetAddress? = runCatching {
            val networkInterface = NetworkInterface.getByName(iface) ?: return@runCatching null
            val addresses = Collections.list(networkInterface.inetAddresses)
            addresses.firstOrNull { it is Inet6Address && it.isLinkLocalAddress }
                ?: addresses.firstOrNull { it is Inet4Address }
        }.getOrNull()
    }
}

/**
 * Runs one planned creation [request] for [attempt]: asks for the group, waits (under the
 * manager's lock) for the create answer, then polls every [pollNanos] until the owned group is
 * reported with an interface. A rejection throws [P2pCreateRejected] so the plan moves on; a
 * rejected request that was the remembered one is forgotten.
 */
@Throws(IOException::class)
internal fun handleCreationRequest(
    manager: WifiP2pGroupManager,
    attempt: StartAttempt,
    timeoutNanos: Long,
    force: Boolean,
    words: HotspotDetailsShown.Words,
    record: P2pConfigurationMemory.Record,
    channel: WifiP2pManager.Channel,
    pollNanos: Long,
    request: P2pCreationRequest,
) {
    val deadline = System.nanoTime() + timeoutNanos
    manager.ensureStartActive(attempt)
    if (force) manager.removeGroup(channel, true, manager.requestedName)
    // The matcher is this request's answer slot: allowAnyAppleProduct marks it answered and
    // allowedDevices carries a rejection (see CreateGroupListener).
    val answer = IphoneUsbMatcher(1)
    synchronized(manager.stateLock) {
        attempt.request = answer
        attempt.createSucceeded = false
        manager.created = false
    }
    manager.diagnostic("Wi-Fi P2P create mode=${request.mode} frequency=${request.frequencyMHz}")
    val listener = CreateGroupListener(attempt, manager, answer)
    if (RealApi.SDK_INT >= 29) {
        val builder = WifiP2pConfig.Builder()
            .setNetworkName(words.name)
            .setPassphrase(words.password)
        val frequency = request.frequencyMHz
        if (request.mode != P2pCreationMode.SYSTEM_DEFAULT && frequency != null) {
            builder.setGroupOperatingFrequency(frequency)
        }
        manager.p2pManager.createGroup(channel, builder.build(), listener)
    } else {
        manager.p2pManager.createGroup(channel, listener)
    }
    synchronized(manager.stateLock) {
        while (!answer.allowAnyAppleProduct) {
            manager.ensureStartActive(attempt)
            val left = deadline - System.nanoTime()
            if (left <= 0L) throw IOException("Wi-Fi Direct group creation was not answered")
            manager.waitNanos(left)
        }
        (answer.allowedDevices as? P2pCreateRejected)?.let { rejected ->
            if (record.request == request) manager.configurationMemory.forget(record)
            throw rejected
        }
    }
    while (true) {
        val group = manager.requestGroupInfo(attempt, channel, pollNanos, requireGroup = false)
        if (group != null && group.isGroupOwner && !group.`interface`.isNullOrBlank() &&
            (manager.requestedName == null || group.networkName == manager.requestedName)
        ) {
            val info = manager.describe(group, words, request)
            synchronized(manager.stateLock) {
                manager.ensureStartActive(attempt)
                manager.group = group
                manager.info = info
                manager.confirmAction = WifiP2pGroupAction(manager, request, info, manager.readStation().reportedFrequency)
            }
            return
        }
        if (System.nanoTime() >= deadline) throw IOException("Wi-Fi Direct group did not come up in time")
        synchronized(manager.stateLock) { manager.waitNanos(minOf(pollNanos, deadline - System.nanoTime())) }
    }
}
