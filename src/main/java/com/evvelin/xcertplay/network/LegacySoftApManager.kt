/*
 * Switches on the system Wi-Fi hotspot on Android 7 and lower through hidden WifiManager methods
 * reached by reflection, optionally restarting it under this install's RenbeDor-… name first, and
 * then hands the system's SSID and passphrase to a ManualHotspotManager that does the rest.
 * start() blocks: it reads the AP state, waits, renames or switches on as the state requires,
 * polls every 200 ms until the hotspot is on or a verdict ends the wait, and finally delegates
 * with whatever time remains. close() may come from another thread; the lock-guarded closed flag
 * is checked between polls through checkOpen() so a pending start() aborts with
 * IllegalStateException. The companion holds stateless helpers that also serve callers outside
 * start().
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

import androidx.core.util.ObjectsCompat

import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.network.SoftApStartWait.Verdict
import com.evvelin.xcertplay.orchestration.ManualHotspotBand
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity

import java.io.IOException
import java.util.BitSet

/**
 * Automatic hotspot for Android 7 and lower.
 *
 * The system's own hotspot is switched on through the hidden `WifiManager`
 * calls reached by reflection, and its credentials are then handed to a
 * [ManualHotspotManager] delegate.
 */
public class LegacySoftApManager(
    appContext: Context,
    private val onDiagnostic: (String) -> Unit,
) : WirelessHotspotManager {

    /**
     * Falls back to the given context when applicationContext is null, so the field is never null.
     */
    private val appContext: Context = appContext.applicationContext ?: appContext
    /**
     * Resolved once at construction; a missing Wi-Fi service makes the constructor throw instead
     * of failing later inside start().
     */
    private val wifiManager: WifiManager =
        this.appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: throw IllegalStateException("WifiManager is unavailable")
    /**
     * Guards closed and delegate, which start() and close() may touch from different threads.
     */
    private val lock = Any()

    private var delegate: ManualHotspotManager? = null
    private var closed: Boolean = false

    override fun start(timeoutMillis: Long): WirelessHotspotInfo {
        // start() sleeps and polls for seconds at a time, so it must run on a worker thread.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "LegacySoftApManager.start must not run on the main thread"
        }
        require(timeoutMillis > 0L) { "timeoutMillis must be positive" }
        if (RealApi.SDK_INT >= 26) {
            throw IOException("The automatic hotspot uses LocalOnlyHotspot on Android 8 and newer")
        }

        // Settings stored by an earlier version are dropped; the hotspot itself is not touched.
        val prefs = (appContext.applicationContext ?: appContext)
            .getSharedPreferences("legacy_softap", Context.MODE_PRIVATE)
        // Only clears the stored values and logs; the hotspot's state and configuration are not
        // changed here.
        if (prefs.all.isNotEmpty()) {
            prefs.edit().clear().apply()
            onDiagnostic("Automatic hotspot: discarded settings left by an earlier version; the hotspot is left as it is")
        }

        // One overall deadline shared by every wait below and by the delegate, so the whole call
        // stays within timeoutMillis apart from the 3 s floor at the end.
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        val initialState = apStateCode()
        // Read only for the diagnostic line; null means the call threw.
        val wifiEnabled = runCatching { wifiManager.isWifiEnabled }.getOrNull()
        onDiagnostic(
            "Automatic hotspot preflight apState=$initialState wifiEnabled=$wifiEnabled api=${RealApi.SDK_INT}",
        )
        // Used only by the branches that find the hotspot already on or switching on.
        val hotspot = LegacySoftApReflection(appContext, wifiManager)

        // A null state (reflection failed) falls into else and is treated like an off hotspot.
        when (initialState) {
            WIFI_AP_STATE_ENABLED -> {
                onDiagnostic("Automatic hotspot is already on")
                val remaining = deadline - SystemClock.elapsedRealtime()
                // The rename gets at most 25 s and at least 1 ms: with timeout 30000 and 2000 ms
                // gone, remaining is 28000 and the limit is 25000; if the deadline has already
                // passed, remaining is negative and coerces to 1. Its NameResult is ignored, so
                // any outcome continues to the credentials step.
                applyNameRule(
                    hotspot, appContext, minOf(25_000L, remaining.coerceAtLeast(1L)), onDiagnostic,
                ) { checkOpen() }
            }
            // State 12 is the one this code treats as switching on.
            12 -> {
                // Already switching on: give it a short while to finish.
                val startDeadline = minOf(deadline, SystemClock.elapsedRealtime() + 5_000L)
                var on = false
                while (true) {
                    if (apStateCode() == WIFI_AP_STATE_ENABLED) {
                        on = true
                        break
                    }
                    if (SystemClock.elapsedRealtime() >= startDeadline) break
                    checkOpen()
                    SystemClock.sleep(200L)
                }
                onDiagnostic("Automatic hotspot was starting; on=$on apState=${apStateCode()}")
                // When it did not come on in time, no rename is attempted and the code still goes
                // on to read the credentials below.
                if (on) {
                    val remaining = deadline - SystemClock.elapsedRealtime()
                    applyNameRule(
                        hotspot, appContext, minOf(25_000L, remaining.coerceAtLeast(1L)), onDiagnostic,
                    ) { checkOpen() }
                }
            }
            else -> {
                // Only Android 6 and 7 can answer false here; see canWriteSettings.
                if (!canWriteSettings(appContext)) {
                    throw IOException("Allow Free Auto to modify system settings so it can turn the hotspot on")
                }
                val started = SystemClock.elapsedRealtime()
                // Null means the saved configuration should be used unchanged, either because it
                // could not be read or because it already matches.
                val config = namedConfiguration(appContext, wifiManager, onDiagnostic)
                var on = setAp(config)
                // Retrying with null makes the system use its saved configuration, so a refused
                // rename still leaves a hotspot that comes on. With config already null there is
                // no second attempt.
                if (!on && config != null) {
                    onDiagnostic(
                        "Automatic hotspot: the system refused the RenbeDor-… name and password; switching on with the saved configuration as it is",
                    )
                    on = setAp(null)
                }
                if (!on) {
                    throw IOException(
                        "This head unit refused to turn its hotspot on (apState=${apStateCode()})",
                    )
                }
                // The state sampled right after the accepted call is the baseline for stall
                // detection.
                val afterCall = apStateCode()
                wait@ while (true) {
                    val now = SystemClock.elapsedRealtime()
                    val state = apStateCode()
                    val elapsed = now - started
                    val timedOut = now >= deadline
                    // A state that has not moved since the call for 3 s counts as stalled.
                    val verdict = when {
                        state == WIFI_AP_STATE_ENABLED -> Verdict.ENABLED
                        state == WIFI_AP_STATE_FAILED -> Verdict.FAILED
                        timedOut -> Verdict.TIMEOUT
                        state != 12 && state == afterCall && elapsed >= 3_000L -> Verdict.STALLED
                        else -> Verdict.WAIT
                    }
                    if (verdict != Verdict.WAIT) {
                        when (verdict) {
                            Verdict.ENABLED -> {
                                // When a new password was requested, the saved configuration is
                                // read back to learn whether the system took it; if not, the
                                // request stays pending.
                                if (RenbeDorHotspotName.passwordRenewalPending(appContext)) {
                                    val osDidIt = RenbeDorHotspotName.consumeRenewalIfApplied(
                                        appContext, savedConfiguration(wifiManager),
                                    )
                                    onDiagnostic(
                                        "Automatic hotspot: 「换一个密码」 " + if (osDidIt) {
                                            "applied (the system now has this install's password)"
                                        } else "not applied yet; stays pending",
                                    )
                                }
                                onDiagnostic(
                                    "Automatic hotspot switched on with the system settings afterMs=" +
                                        "${SystemClock.elapsedRealtime() - started}; it stays on",
                                )
                                break@wait
                            }
                            Verdict.STALLED -> throw IOException(
                                "The hotspot did not start (apState=${apStateCode()} unchanged for " +
                                    "3 s after the system accepted the call); falling to Wi-Fi Direct",
                            )
                            Verdict.FAILED -> throw IOException(
                                "This head unit's hotspot failed to start (apState=${apStateCode()}); falling to Wi-Fi Direct",
                            )
                            // WAIT is listed so the when covers every Verdict; only TIMEOUT
                            // reaches this branch.
                            Verdict.TIMEOUT, Verdict.WAIT -> throw IOException(
                                "Timed out waiting for the hotspot to start " +
                                    "(apState=${apStateCode()} verdict=$verdict afterMs=${SystemClock.elapsedRealtime() - started}); " +
                                    "MIUI and similar systems also need Free Auto's Turn on Wi-Fi permission",
                            )
                        }
                    }
                    // Lets close() from another thread end the wait within one 200 ms poll.
                    checkOpen()
                    SystemClock.sleep(200L)
                }
            }
        }

        // Whether the hotspot was found on, switched on or left in state 12, the system's current
        // credentials are what the delegate receives; null ends start() with IOException.
        val credentials = SystemHotspotProbe.read(appContext)
            ?: throw IOException(
                "The system hides the hotspot password, so it cannot be sent to the iPhone",
            )
        val systemBand =
            runCatching {
                // Read only for the diagnostic line; any reflection failure leaves it null.
                WifiConfiguration::class.java.getField("apBand")
                    .getInt(wifiManager.javaClass.getMethod("getWifiApConfiguration").invoke(wifiManager))
            }.getOrNull()
        onDiagnostic(
            "Automatic hotspot uses the system hotspot secured=${credentials.passphrase.isNotEmpty()} " +
                "systemBand=$systemBand",
        )
        // An empty passphrase selects OPEN security, any other WPA2; the band is left to AUTO.
        val hotspotManager = ManualHotspotManager(
            appContext,
            credentials.ssid,
            credentials.passphrase,
            ManualHotspotBand.AUTO,
            0,
            if (credentials.passphrase.isNotEmpty()) {
                ManualHotspotSecurity.WPA2
            } else {
                ManualHotspotSecurity.OPEN
            },
            onDiagnostic,
        )
        // Checked again after all the waiting: a close() that arrived meanwhile makes start()
        // throw here instead of starting the delegate, and a stored delegate lets a later close()
        // reach it.
        synchronized(lock) {
            if (closed) throw IllegalStateException("LegacySoftApManager is closed")
            delegate = hotspotManager
        }
        val fresh: Long = deadline - SystemClock.elapsedRealtime()
        // The delegate always gets at least 3 s: if 1200 ms remain, it receives 3000.
        val remaining = if (fresh < 3_000L) 3_000L else fresh
        // The delegate's result is returned as is.
        return hotspotManager.start(remaining)
    }

    /**
     * No client count is reported.
     */
    override fun associatedClients(): Int? = null

    override fun onCarPlayConfirmed() {}

    /**
     * Idempotent; only sets flags and drops the delegate, with no hotspot calls. A start() in
     * progress notices at its next checkOpen() or at the check before delegating.
     */
    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            delegate?.closed = true
            delegate = null
        }
    }

    /**
     * Returns null, and logs, when the hidden method cannot be found or invoked, or returns
     * something other than an Int.
     */
    private fun apStateCode(): Int? {
        val result = try {
            WifiManager::class.java.getMethod("getWifiApState").invoke(wifiManager)
        } catch (e: Exception) {
            onDiagnostic("Automatic hotspot getWifiApState unavailable (${e.javaClass.simpleName})")
            null
        }
        return result as? Int
    }

    /**
     * Throws IllegalStateException once close() has run; the polling loops call it so a closed
     * manager stops waiting.
     */
    internal fun checkOpen() {
        if (synchronized(lock) { closed }) {
            throw IllegalStateException("LegacySoftApManager is closed")
        }
    }

    /**
     * Exceptions from reflection are not caught here and leave start() uncaught; a non-Boolean or
     * null result counts as refused. Passing null asks the system to use its saved configuration.
     */
    private fun setAp(config: WifiConfiguration?): Boolean {
        val setApEnabledMethod = WifiManager::class.java.getMethod(
            "setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.javaPrimitiveType,
        )
        return setApEnabledMethod.invoke(wifiManager, config, true) as? Boolean ?: false
    }

    companion object {
        /**
         * AP state codes as returned by getWifiApState and compared throughout.
         */
        private const val WIFI_AP_STATE_FAILED = 14
        private const val WIFI_AP_STATE_ENABLED = 13

        enum class Change {
            DONE,
            NEEDS_PERMISSION,
            REFUSED,
            TIMED_OUT,
            UNSUPPORTED,
        }

        /**
         * Outcome of applyNameRule. RENAMED is returned once the restart with the new name was
         * accepted, even if the hotspot did not come back on before the deadline.
         */
        enum class NameResult {
            UNCHANGED,
            RENAMED,
            NOT_ON,
            CANNOT_CONTROL,
            REFUSED,
            UNREADABLE,
        }

        /**
         * Outcome of switchOnSystemHotspot.
         */
        enum class SwitchOn {
            ALREADY_ON,
            SWITCHED_ON,
            NEEDS_PERMISSION,
            REFUSED,
            TIMED_OUT,
            UNSUPPORTED,
        }

        /**
         * Compared by value as a data class; the password is held only as an Int fingerprint.
         */
        data class Fields(
            val keyManagement: BitSet?,
            val band: Int?,
            val channel: Int?,
            val hidden: Boolean,
            val passwordFingerprint: Int,
        )

        /**
         * Restarts a running hotspot once under this install's RenbeDor-… name
         * (and password, when a renewal is pending). [keepGoing] runs between polls.
         */
        internal fun applyNameRule(
            hotspot: LegacySoftApReflection,
            context: Context,
            timeoutMillis: Long,
            onDiagnostic: (String) -> Unit,
            keepGoing: () -> Unit,
        ): NameResult {
            /**
             * A single deadline bounds the start wait, the switch-back-on wait and the fallback
             * wait alike; the switch-off wait has its own 8 s cap within it.
             */
            val deadline = SystemClock.elapsedRealtime() + timeoutMillis
            /**
             * A hotspot still switching on gets up to 5 s to finish before the rename is judged.
             */
            if (hotspot.state() == 12) {
                val startDeadline = minOf(deadline, SystemClock.elapsedRealtime() + 5_000L)
                while (true) {
                    if (hotspot.state() == WIFI_AP_STATE_ENABLED || SystemClock.elapsedRealtime() >= startDeadline) {
                        break
                    }
                    keepGoing()
                    SystemClock.sleep(200L)
                }
            }
            if (hotspot.state() != WIFI_AP_STATE_ENABLED) {
                onDiagnostic("Hotspot name rule: the hotspot is not on (apState=${hotspot.state()}); nothing to rename")
                return NameResult.NOT_ON
            }
            val configuration = hotspot.configuration()
            if (configuration == null) {
                onDiagnostic(
                    "Hotspot name rule: the system hides the hotspot configuration; continuing with its current name",
                )
                return NameResult.UNREADABLE
            }
            /**
             * needsChange decides, from the saved configuration, the target name and the password,
             * whether a restart is needed; when it is not, a pending renewal is consumed without
             * restarting.
             */
            val target = RenbeDorHotspotName.name(context, configuration.SSID)
            val renewal = RenbeDorHotspotName.passwordRenewalPending(context)
            val password = if (renewal) RenbeDorHotspotName.password(context) else ""
            val kind = RenbeDorHotspotName.classify(configuration.SSID, target)
            if (!RenbeDorHotspotName.needsChange(configuration, target, password, renewal)) {
                if (renewal) RenbeDorHotspotName.consumePasswordRenewal(context)
                onDiagnostic(
                    "Hotspot name rule: the hotspot already has this install's RenbeDor-… name (password left as system)",
                )
                return NameResult.UNCHANGED
            }
            /**
             * Permission is checked only after a change is known to be needed, so an already
             * matching hotspot never reports CANNOT_CONTROL.
             */
            if (!canWriteSettings(hotspot.context)) {
                onDiagnostic(
                    "Hotspot name rule: the name is $kind but Free Auto may not modify system settings; " +
                        "continuing with the current name and password",
                )
                return NameResult.CANNOT_CONTROL
            }
            /**
             * Snapshot taken before the configuration is modified, for the comparison logged at
             * the end.
             */
            val before = ObjectsCompat.of(configuration)
            val started = SystemClock.elapsedRealtime()
            if (renewal) {
                onDiagnostic(
                    "Hotspot name rule: the name is $kind; person asked for a new password — restarting once " +
                        "with RenbeDor-… name and this install's password (security and band unchanged; " +
                        "connected devices drop briefly)",
                )
                RenbeDorHotspotName.withNameAndPassword(configuration, target, RenbeDorHotspotName.password(context))
            } else {
                onDiagnostic(
                    "Hotspot name rule: the name is $kind; restarting once with RenbeDor-… name only " +
                        "(system password/security/band unchanged; connected devices drop briefly)",
                )
                // Only the SSID is replaced; the other fields keep the system's values.
                configuration.SSID = RenbeDorHotspotName.ssidValue(configuration.SSID, target)
            }
            /**
             * The hotspot is switched off with a null configuration and then on again with the
             * modified one, which is the restart that connected devices notice.
             */
            if (!hotspot.setEnabled(null, false)) {
                onDiagnostic(
                    "Hotspot name rule: the system refused to switch the hotspot off; continuing with the current name",
                )
                return NameResult.REFUSED
            }
            // Wait for the hotspot to be off (11) or failed (14) before switching it back on.
            val offDeadline = minOf(deadline, SystemClock.elapsedRealtime() + 8_000L)
            var off = false
            while (true) {
                val state = hotspot.state()
                if (state == 11 || state == WIFI_AP_STATE_FAILED) {
                    off = true
                    break
                }
                if (SystemClock.elapsedRealtime() >= offDeadline) break
                keepGoing()
                SystemClock.sleep(200L)
            }
            /**
             * Called even when the off wait timed out, so a cancel is honoured before the hotspot
             * is switched on again.
             */
            keepGoing()
            /**
             * If the new configuration is refused, the saved one is tried so the hotspot does not
             * stay off; backOn only records whether that worked before the deadline.
             */
            if (!hotspot.setEnabled(configuration, true)) {
                var backOn = false
                if (hotspot.setEnabled(null, true)) {
                    while (true) {
                        if (hotspot.state() == WIFI_AP_STATE_ENABLED) {
                            backOn = true
                            break
                        }
                        if (SystemClock.elapsedRealtime() >= deadline) break
                        keepGoing()
                        SystemClock.sleep(200L)
                    }
                }
                onDiagnostic(
                    "Hotspot name rule: the system refused the RenbeDor-… name (off=$off); switched back on as it was on=$backOn",
                )
                return NameResult.REFUSED
            }
            var on = false
            while (true) {
                if (hotspot.state() == WIFI_AP_STATE_ENABLED) {
                    on = true
                    break
                }
                if (SystemClock.elapsedRealtime() >= deadline) break
                keepGoing()
                SystemClock.sleep(200L)
            }
            val after = hotspot.configuration()
            /**
             * consumeRenewalIfApplied runs only when a renewal was pending and the hotspot came
             * back on; otherwise the request stays pending.
             */
            val applied = renewal && on && RenbeDorHotspotName.consumeRenewalIfApplied(context, after)
            if (renewal && !applied) {
                onDiagnostic(
                    "Hotspot name rule: the new password is not in the system configuration yet (on=$on); " +
                        "「换一个密码」 stays pending for the next bring-up",
                )
            }
            val elapsed = SystemClock.elapsedRealtime() - started
            /**
             * Each of these three is null when the configuration cannot be read back, and is
             * logged as null.
             */
            val nameNowRenbeDor = after?.let { RenbeDorHotspotName.unquoted(it.SSID) == target }
            val passwordKept = after?.let {
                ObjectsCompat.of(it).passwordFingerprint == before.passwordFingerprint
            }
            val securityBandKept = after?.let {
                // The password fingerprint is overwritten with the old one before comparing, so
                // only the other fields decide this flag.
                ObjectsCompat.of(it).copy(passwordFingerprint = before.passwordFingerprint) == before
            }
            onDiagnostic(
                "Hotspot name rule: hotspot back on=$on off=$off afterMs=$elapsed" +
                    " nameNowRenbeDor=$nameNowRenbeDor passwordKept=$passwordKept securityBandKept=$securityBandKept",
            )
            return NameResult.RENAMED
        }

        /**
         * Entry point for a hotspot already running: fixed 25 s limit and a keepGoing that does
         * nothing, so nothing can cancel it.
         */
        fun applyNameRuleToRunningHotspot(context: Context, onDiagnostic: (String) -> Unit): NameResult {
            val sdk = RealApi.SDK_INT
            if (sdk >= 26) {
                onDiagnostic(
                    "Hotspot name rule: Android $sdk does not let apps rename the hotspot; continuing with its current name",
                )
                return NameResult.CANNOT_CONTROL
            }
            val wifiManager = (context.applicationContext ?: context)
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return NameResult.CANNOT_CONTROL
            return applyNameRule(
                LegacySoftApReflection(context.applicationContext ?: context, wifiManager),
                context,
                25_000L,
                onDiagnostic,
            ) {}
        }

        /**
         * Android 6 and 7 need the write-settings grant; below 6 and from 8 on this returns true
         * without asking.
         */
        fun canWriteSettings(context: Context): Boolean {
            val sdk = RealApi.SDK_INT
            return sdk < 23 || sdk >= 26 || Settings.System.canWrite(context)
        }

        /**
         * Modifies the saved configuration object in place and returns it, or returns null when it
         * is unreadable or already matches; callers pass null to setWifiApEnabled, which then uses
         * the saved configuration.
         */
        internal fun namedConfiguration(
            appContext: Context,
            wifiManager: WifiManager,
            onDiagnostic: (String) -> Unit,
        ): WifiConfiguration? {
            val saved = savedConfiguration(wifiManager)
            if (saved == null) {
                onDiagnostic(
                    "Hotspot name rule: the system hides the hotspot configuration; switching on with its current name",
                )
                return null
            }
            val target = RenbeDorHotspotName.name(appContext, saved.SSID)
            val renewal = RenbeDorHotspotName.passwordRenewalPending(appContext)
            val password = if (renewal) RenbeDorHotspotName.password(appContext) else ""
            val cycleName = RenbeDorHotspotName.classify(saved.SSID, target)
            if (!RenbeDorHotspotName.needsChange(saved, target, password, renewal)) {
                if (renewal) RenbeDorHotspotName.consumePasswordRenewal(appContext)
                onDiagnostic(
                    "Hotspot name rule: the saved name is already this install's (password left as system)",
                )
                return null
            }
            if (renewal) {
                onDiagnostic(
                    "Hotspot name rule: the name is $cycleName; person asked for a new " +
                        "password — switching on with RenbeDor-… name and this install's " +
                        "password (security and band unchanged)",
                )
                RenbeDorHotspotName.withNameAndPassword(saved, target, RenbeDorHotspotName.password(appContext))
            } else {
                onDiagnostic(
                    "Hotspot name rule: the saved name is $cycleName; switching on with " +
                        "RenbeDor-… name only (system password/security/band unchanged)",
                )
                saved.SSID = RenbeDorHotspotName.ssidValue(saved.SSID, target)
            }
            return saved
        }

        /**
         * Any exception, or a result that is not a WifiConfiguration, gives null.
         */
        internal fun savedConfiguration(wifiManager: WifiManager): WifiConfiguration? =
            runCatching {
                (WifiManager::class.java.getMethod("getWifiApConfiguration")
                    .invoke(wifiManager) as? WifiConfiguration)
            }.getOrNull()

        /**
         * Non-throwing counterpart of start(): reflection failures become results, there is no
         * stall detection and no cancel check, and it stops once the hotspot is on without
         * delegating.
         */
        fun switchOnSystemHotspot(
            context: Context,
            timeoutMillis: Long,
            onDiagnostic: (String) -> Unit = {},
        ): SwitchOn {
            fun state(wifiManager: WifiManager): Int? =
                runCatching {
                    WifiManager::class.java.getMethod("getWifiApState").invoke(wifiManager) as? Int
                }.getOrNull()

            // True only when the call returns Boolean true; exceptions and null count as refused.
            fun switchOn(wifiManager: WifiManager, config: WifiConfiguration?): Boolean = runCatching {
                (WifiManager::class.java.getMethod(
                    "setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.javaPrimitiveType,
                ).invoke(wifiManager, config, true) as? Boolean)
            }.getOrNull() == true

            // Checks the state at least once even when the deadline has passed, then polls every
            // 200 ms.
            fun await(wifiManager: WifiManager, deadline: Long): Boolean {
                while (true) {
                    if (state(wifiManager) == WIFI_AP_STATE_ENABLED) return true
                    if (SystemClock.elapsedRealtime() >= deadline) return false
                    SystemClock.sleep(200L)
                }
            }

            if (RealApi.SDK_INT >= 26) return SwitchOn.UNSUPPORTED
            val wifiManager = (context.applicationContext ?: context)
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return SwitchOn.UNSUPPORTED
            val deadline = SystemClock.elapsedRealtime() + timeoutMillis
            // A state that cannot be read means the hidden API is unusable here.
            val current = state(wifiManager) ?: return SwitchOn.UNSUPPORTED
            if (current == WIFI_AP_STATE_ENABLED) return SwitchOn.ALREADY_ON
            // State 12 is only awaited; no rename or permission check happens in that case.
            if (current == 12) {
                return if (await(wifiManager, deadline)) SwitchOn.SWITCHED_ON else SwitchOn.TIMED_OUT
            }
            if (!canWriteSettings(context)) return SwitchOn.NEEDS_PERMISSION
            val config = namedConfiguration(context, wifiManager, onDiagnostic)
            // The saved configuration is tried only when a renamed one was refused; with config
            // already null a refusal ends at once with REFUSED.
            if (!switchOn(wifiManager, config) && (config == null || !switchOn(wifiManager, null))) {
                return SwitchOn.REFUSED
            }
            val on = await(wifiManager, deadline)
            if (on) {
                // The result is not used; a renewal the system did not apply stays pending for the
                // next bring-up.
                RenbeDorHotspotName.consumeRenewalIfApplied(context, savedConfiguration(wifiManager))
            }
            return if (on) SwitchOn.SWITCHED_ON else SwitchOn.TIMED_OUT
        }
    }
}
