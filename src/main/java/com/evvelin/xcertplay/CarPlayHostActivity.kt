package com.evvelin.xcertplay

// The whole projection activity, to take the place of CarPlayHostActivity.kt (the shell in the
// build) once the classes that it needs are in: this file is listed in sources.out until then.
// It keeps the shell's members and the first commit's data classes (now nested where the callers
// name them nested).

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.usb.UsbManager
import android.media.MediaCodecList
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.carup.car.R
import com.evvelin.xcertplay.airplay.AirPlayContact
import com.evvelin.xcertplay.airplay.AirPlayDeviceInfo
import com.evvelin.xcertplay.airplay.AirPlayHid
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay
import com.evvelin.xcertplay.compat.checkSelfPermissionCompat
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.compat.systemService
import com.evvelin.xcertplay.media.AdaptiveMusicBuffer
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.media.AudioSessionLine
import com.evvelin.xcertplay.media.AutoFrameRate
import com.evvelin.xcertplay.media.MusicVolumeControl
import com.evvelin.xcertplay.media.VideoLoadGuard
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.ConnectionError
import com.evvelin.xcertplay.orchestration.FirstFrameWatch
import com.evvelin.xcertplay.orchestration.SetupProblem
import com.evvelin.xcertplay.orchestration.UsbPresenceTracker
import com.evvelin.xcertplay.orchestration.WifiCredentialQr
import com.evvelin.xcertplay.orchestration.WiredVpnAuth
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.renbedor.v11.AutoVideo
import com.renbedor.v11.DisplayStability
import com.renbedor.v11.LinkDiagnostics
import com.renbedor.v11.P2pRecovery
import com.renbedor.v11.RecoveryUi
import com.renbedor.v11.VideoPolicy
import com.renbedor.v11.VideoPresentation
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.bouncycastle.math.ec.WNafUtil3

/**
 * The projection screen: it shows the iPhone's picture full screen, passes touch and keys on, and
 * while no picture runs shows the waiting panel (steps, problems and their buttons). It owns one
 * connection attempt at a time: the controller that connects the iPhone and the media sink that
 * plays its streams, both rebuilt by [restartCarPlay] under a new [restartGeneration], so that
 * late callbacks of an earlier attempt can tell that they are stale.
 */
class CarPlayHostActivity : ComponentActivity() {

    // ------------------------------------------------------------------ core objects

    /** Set once the host starts to go away; [HostLaunch.connecting] reads it from Java. */
    @JvmField val shuttingDown = AtomicBoolean(false)

    /** Bumped by every restart; callbacks carry the value they were made under. */
    @JvmField var restartGeneration = 0

    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /** Socket writes to the AirPlay session (key frames, appearance), off the main thread. */
    @JvmField val airPlayCommandExecutor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "carplay-commands") }

    /** Closing controller and sink, which blocks, off the main thread. */
    @JvmField val teardownExecutor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "carplay-teardown") }

    @JvmField var controller: CarPlayController? = null
    @JvmField var sink: AndroidMediaSink? = null
    @JvmField @Volatile var activeAirPlaySession: AirPlaySession? = null
    @JvmField val activeScreenStreamTypes = ActiveScreenStreamTypes()

    /** The main picture's surface, handed to the sink as screen 110. */
    @JvmField val stream = PictureStream()

    /** Requests to the iPhone about the picture it sends. */
    @JvmField val airPlaySink = PictureRequests()

    // ------------------------------------------------------------------ flags

    @JvmField var hostDestroyed = false
    @JvmField var pageVisible = false

    /** Whether the host is resumed (in front of the home screen). */
    @JvmField var inFront = false

    /** The host was created while the home screen stayed in front (an automatic start). */
    @JvmField var startedBehindHome = false
    @JvmField var waitingForFocusAfterLock = false
    @JvmField var sizeChangedWhileHidden = false
    @JvmField @Volatile var handshakeResetInProgress = false
    @JvmField var reconnectScheduled = false
    @JvmField var darkMode = false
    @JvmField var sessionForce30Fps = false
    @JvmField var sessionForceH264 = false
    @JvmField var hideTopBar = true
    @JvmField var hideBottomBar = true
    @JvmField var backDown = false
    @JvmField var backLongDone = false

    /** True while the host was brought forward for a dialog, until [holdUntil] (elapsed ms). */
    @JvmField var holdingFrontForDialog = false
    @JvmField var holdUntil = 0L
    @JvmField var wirelessEnabled = false
    @JvmField var wiredRetryStopped = false
    @JvmField var panelWifiPasswordShown = false
    @JvmField var vpnConsentAwaitsIphone = false
    @JvmField var awaitingVpnConsent = false
    @JvmField var vpnReady = false
    @JvmField var microphoneAvailable = false
    @JvmField var microphonePermissionResolved = false

    // ------------------------------------------------------------------ times and counters

    /** Uptime when the last cover (a system dialog or another app over the host) ended. */
    @JvmField var coverEndedAtUptime = 0L
    @JvmField var coveredAtUptime = 0L

    /** Elapsed time when a video-load rebuild began; 0 when none is watched. */
    @JvmField var quietRebuildSince = 0L

    /** Elapsed time since the controller waits for the iPhone; 0 when it does not. */
    @JvmField var waitingForIphoneSince = 0L
    @JvmField var reconnectAttempts = 0
    @JvmField var bluetoothFailures = 0
    @JvmField var wirelessCertainFailures = 0

    /** Elapsed times of the automatic wired resumes (at most two in 120 s). */
    @JvmField val autoResumeTimes: MutableList<Long> = ArrayList()

    // ------------------------------------------------------------------ picture and views

    @JvmField var activeDisplaySize: DisplaySize? = null

    /** The automatic video profile's state of this playback (null with it off). */
    @JvmField var autoVideo: AutoVideo.State? = null

    /** The ceiling (percent) that the next start falls back under after a decoder rejection. */
    @JvmField var videoCeiling: Int? = null

    @JvmField var pendingDisplaySize: DisplaySize? = null
    @JvmField var videoView: SurfaceView? = null
    @JvmField var carPlayHintView: View? = null
    @JvmField var connectionPanel: View? = null
    @JvmField var wifiRecoveryButton: View? = null
    @JvmField var bluetoothRepairButton: View? = null
    private var root: FrameLayout? = null
    private var panelRow: ConnectionStatusRow? = null
    private var stageText: TextView? = null
    private var problemTitle: TextView? = null
    private var problemDetail: TextView? = null
    private var problemButton: Button? = null
    private var resolutionLabel: TextView? = null
    private var stalledBanner: TextView? = null

    @JvmField @Volatile var firstFrameWatch: FirstFrameWatch.State? = null
    @JvmField var coverWatch: CoverWatch? = null
    @JvmField val gestures = CarPlayGestures(CarPlayGestures.Metrics(80f, 16f, 100f, 150f, 60f, 10f))

    /** Touches held back while a gesture is being decided; sent or dropped once it is. */
    @JvmField val heldTouches: MutableList<MotionEvent> = ArrayList()

    // ------------------------------------------------------------------ connection state

    @JvmField var setupProblem: SetupProblem? = null
    @JvmField var lastWiredProblem: SetupProblem? = null
    @JvmField var wiredStopProblem: SetupProblem? = null
    @JvmField var wiredStopDetail: String? = null
    @JvmField var lastStatus: CarPlayStatus? = null
    @JvmField val usbPresence = UsbPresenceTracker()
    @JvmField var hotspotStatus = HotspotStatus("", null, null, null, null)
    @JvmField var hotspotStateReceiver: BroadcastReceiver? = null

    /** The prompts already asked in this run ("microphone", "vpn", "wireless-permissions"). */
    @JvmField val promptGate = PromptGate()
    @JvmField var ownVpnDialog: Dialog? = null
    private var vpnSheetAskedAt = 0L
    private var usbReceiver: BroadcastReceiver? = null
    private var hotspotWatch: BroadcastReceiver? = null
    private var clusterWatcher: ClusterDisplayWatcher? = null

    // ------------------------------------------------------------------ launchers

    private val vpnConsent: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { CarPlayHostActivityCallbacks(this, 1).onActivityResult(it) }
    private val wirelessPermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { CarPlayHostActivityCallbacks(this, 2).onActivityResult(it) }
    private val microphonePermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { CarPlayHostActivityCallbacks(this, 3).onActivityResult(it) }
    private val locationPermission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { CarPlayHostActivityCallbacks(this, 4).onActivityResult(it) }
    /** The crop screen for a custom AirPlay icon (its answer is logged). */
    @JvmField val imageCrop: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { CarPlayHostActivityCallbacks(this, 6).onActivityResult(it) }

    // ------------------------------------------------------------------ runnables

    @JvmField val applyDisplaySize: Runnable = CarPlayHostActivityLambda7(this, 8)
    @JvmField val hotspotRecheck: Runnable = Runnable {
        if (!shuttingDown.get() && setupProblem == null) restartCarPlay("Rechecking: the system hotspot was switched off")
    }
    @JvmField val hotspotOffResume: Runnable = CarPlayHostActivityLambda7(this, 1)
    @JvmField val systemUiReapply: Runnable = CarPlayHostActivityLambda7(this, 5)
    @JvmField val firstFrameTick: Runnable = CoverTickRunnable(this, CoverTickRunnable.CLASS_FIRST_FRAME)
    @JvmField val expireOldLogLines: Runnable = CarPlayHostActivityLambda7(this, 7)
    private val coverTick = CoverTickRunnable(this, CoverTickRunnable.CLASS_COVER)
    private val sunTick = CoverTickRunnable(this, CoverTickRunnable.CLASS_SUN)
    private val usbPermissionPoll = CoverTickRunnable(this, CoverTickRunnable.CLASS_RETRY)
    private val panelTick = CoverTickRunnable(this, 4)
    private val gestureTimer: Runnable = CarPlayHostActivityLambda7(this, 4)
    private val backLongPress: Runnable = CarPlayHostActivityLambda7(this, 3)
    private val noIphoneCheck: Runnable = CarPlayHostActivityLambda7(this, 10)
    private val rebuildFallback: Runnable = CarPlayHostActivityLambda7(this, 2)
    private val visibleFrameCheck: Runnable = CarPlayHostActivityLambda7(this, 6)

    // ------------------------------------------------------------------ cluster

    /** The cluster layers by whether they are the map layer (true) or the placeholder (false). */
    @JvmField val clusterLayers: MutableMap<Boolean, Any> = HashMap()
    @JvmField var clusterPresentation: ClusterMapPresentation? = null
    @JvmField var genericCluster: GenericClusterPresentation? = null
    @JvmField var genericClusterSize: DisplaySize? = null
    @JvmField var clusterSurface: Surface? = null

    // ------------------------------------------------------------------ log

    /** Recent log lines with their wall-clock time, for the diagnostics; old ones expire. */
    @JvmField val logLines = ArrayDeque<Pair<Long, String>>()
    @JvmField var sessionLog: SessionLogFile? = null

    /** The key of the display diagnostic attempt of this connection (prefs diplay_display_diagnostics). */
    @JvmField var displayDiagnosticAttempt: String? = null

    // ================================================================== lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HostLaunch.live = WeakReference(this)
        val prefs = getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
        wirelessEnabled = prefs.getBoolean("wireless_enabled", false)
        hideTopBar = prefs.getBoolean("hide_top_bar", true)
        hideBottomBar = prefs.getBoolean("hide_bottom_bar", true)
        startedBehindHome = (HostLaunch.home?.get() as? DiPlayActivity)?.hasWindowFocus() == true
        darkMode = Appearance.isDark(this)
        sessionLog = SessionLogFile.open(this)
        PictureDiagnostics.created(this)
        ScreenRotation.apply(this)
        buildViews()
        applyFullscreenMode()
        registerReceivers()
        clusterWatcher = ClusterDisplayWatcher(this, MediaKeyCallback(this)).also { it.start() }
        GenericClusterPlaceholder.ensure(this)
        CarPlayMediaKeys.attach(this)
        CarPlayMediaKeys.listener = mediaKeys
        appendLog("CarPlay screen created (" + (if (wirelessEnabled) "wireless" else "wired") + ")")
        // The display size starts the connection: a saved size at once, the measured one later.
        val saved = getSharedPreferences("free_auto_startup_size", Context.MODE_PRIVATE)
        val w = saved.getInt("w", 0)
        val h = saved.getInt("h", 0)
        if (w > 0 && h > 0) scheduleDisplaySize(w, h)
        requestStartupPrerequisites()
        mainHandler.post(sunTick)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        appendLog("CarPlay screen brought forward")
    }

    override fun onResume() {
        super.onResume()
        inFront = true
        pageVisible = true
        stopCoverWatch()
        if (coveredAtUptime > 0L) coverEndedAtUptime = SystemClock.uptimeMillis()
        applyFullscreenMode()
        mainHandler.post(panelTick)
        if (sizeChangedWhileHidden) {
            sizeChangedWhileHidden = false
            videoView?.let { scheduleDisplaySize(it.width, it.height) }
        }
        checkVisibleFrame(true)
        // Checked again once the surface that comes after onResume has had time to show a frame.
        mainHandler.removeCallbacks(visibleFrameCheck)
        mainHandler.postDelayed(visibleFrameCheck, VISIBLE_FRAME_CHECK_MS)
        maybeStartCarPlay()
    }

    override fun onPause() {
        super.onPause()
        inFront = false
        pageVisible = false
        mainHandler.removeCallbacks(visibleFrameCheck)
        coveredAtUptime = SystemClock.uptimeMillis()
        // A picture that runs on while something covers the host: watch for the launcher taking
        // over after the cover has passed, so the projection can come back.
        if (!isFinishing && !shuttingDown.get() && CarPlayBackgroundSession.pictureStream) {
            coverWatch = CoverWatch(SystemClock.uptimeMillis())
            mainHandler.removeCallbacks(coverTick)
            mainHandler.postDelayed(coverTick, 1_000L)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        P2pRecovery.onWindowFocus(this, hasFocus)
        // Who holds the focus tells whether the USB permission dialog came up (WiredUsbPromptPolicy).
        WifiCredentialQr.focusChanged(this, hasFocus)
        if (hasFocus) {
            applyFullscreenMode()
            if (waitingForFocusAfterLock) {
                waitingForFocusAfterLock = false
                videoView?.let { scheduleDisplaySize(it.width, it.height) }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A new window size is measured by the view; only the fit changes when the display is
        // the one the controller was started on.
        if (!DisplayStability.fitWindowOnly(this)) mainHandler.post(CarPlayHostActivityLambda7(this, 0))
    }

    override fun onDestroy() {
        hostDestroyed = true
        val alreadyShutting = shuttingDown.get()
        if (!alreadyShutting) shutdown("CarPlay screen destroyed") {}
        shuttingDown.set(true)
        mainHandler.removeCallbacksAndMessages(null)
        clusterWatcher?.stop()
        GenericClusterPlaceholder.dismiss("host destroyed")
        dismissClusterLayers()
        unregisterReceivers()
        ownVpnDialog?.let { runCatching { it.dismiss() } }
        ownVpnDialog = null
        sessionLog?.close()
        CarPlayMediaKeys.detach(this)
        if (CarPlayMediaKeys.listener === mediaKeys) CarPlayMediaKeys.listener = null
        super.onDestroy()
        // The executors stop once the teardown queued before this has run (a single worker runs
        // its tasks in order).
        teardownExecutor.execute {
            airPlayCommandExecutor.shutdown()
            teardownExecutor.shutdown()
        }
        if (HostLaunch.live?.get() === this) HostLaunch.live = null
        // Starts queued behind this screen (a new connect replacing it) run once it is gone.
        val waiting = synchronized(HostLaunch.afterGone) {
            HostLaunch.afterGone.toList().also { HostLaunch.afterGone.clear() }
        }
        @Suppress("UNCHECKED_CAST")
        waiting.forEach { (it as () -> Unit)() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Volume keys step the route the phone's music plays on (MusicVolumeControl says which).
        if (MusicVolumeControl.adjustKey(sink, event)) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                    backDown = true
                    backLongDone = false
                    mainHandler.removeCallbacks(backLongPress)
                    mainHandler.postDelayed(backLongPress, 600L)
                }
                KeyEvent.ACTION_UP -> {
                    mainHandler.removeCallbacks(backLongPress)
                    val wasLong = backLongDone
                    backDown = false
                    backLongDone = false
                    // A short Back leaves the projection for the home screen; the session runs on.
                    if (!wasLong) showDiPlayHome()
                }
            }
            return true
        }
        // A wheel key that comes as a window event: the learned table, then the built-in codes.
        if (QrBitmap.handle(event, WheelKeySource.WINDOW, MediaKeyCallback(2), ChoiceDialogActions(6), MediaKeyCallback(0))) return true
        return super.dispatchKeyEvent(event)
    }

    // ================================================================== views

    private fun buildViews() {
        val frame = FrameLayout(this)
        frame.setBackgroundColor(Color.BLACK)
        val surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            private val attach = CarPlayHostActivityFunction1(this@CarPlayHostActivity, 0)
            override fun surfaceCreated(holder: SurfaceHolder) { attach(holder.surface) }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { attach(holder.surface) }
            override fun surfaceDestroyed(holder: SurfaceHolder) { attach(null) }
        })
        surfaceView.setOnTouchListener(CarPlayHostActivityTouchListener(this))
        surfaceView.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) mainHandler.post(CarPlayHostActivityLambda7(this, 0))
        }
        frame.addView(surfaceView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        videoView = surfaceView

        val panel = LinearLayout(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(Glass.current.base)
        val pad = dp(24)
        panel.setPadding(pad, pad, pad, pad)
        val rowActions = CarPlayHostActivityFunction1(this, 2)
        val row = ConnectionStatusRow(this) { rowActions.invoke(it) }
        panel.addView(row)
        panelRow = row
        stageText = text(16f).also { panel.addView(it) }
        problemTitle = text(18f).also { it.visibility = View.GONE; panel.addView(it) }
        problemDetail = text(14f).also { it.visibility = View.GONE; panel.addView(it) }
        problemButton = Button(this).also {
            it.visibility = View.GONE
            it.setOnClickListener { CarPlayHostActivityAction(this, 4).invoke() }
            panel.addView(it)
        }
        wifiRecoveryButton = Button(this).also {
            it.text = getString(R.string.host_wifi_recovery)
            it.visibility = View.GONE
            it.setOnClickListener { CarPlayHostActivityAction(this, 5).invoke() }
            panel.addView(it)
        }
        bluetoothRepairButton = Button(this).also {
            it.text = getString(R.string.host_bluetooth_repair)
            it.visibility = View.GONE
            it.setOnClickListener { CarPlayHostActivityAction(this, 6).invoke() }
            panel.addView(it)
        }
        resolutionLabel = text(12f).also { panel.addView(it) }
        frame.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        connectionPanel = panel

        stalledBanner = text(14f).also {
            it.text = getString(R.string.host_link_stalled)
            it.setBackgroundColor(0xcc000000.toInt())
            it.visibility = View.GONE
            frame.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        }
        carPlayHintView = text(14f).also {
            it.text = getString(R.string.host_gesture_hint)
            it.setBackgroundColor(0xaa000000.toInt())
            it.visibility = View.GONE
            frame.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        }
        frame.setOnSystemUiVisibilityChangeListener(CarPlayHostActivitySystemUiListener(this))
        setContentView(frame)
        root = frame
        renderPanelRow()
    }

    private fun text(sp: Float) = TextView(this).apply {
        textSize = sp
        setTextColor(Glass.current.text)
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ================================================================== status and panel

    /** Logs [line] (logcat, the session log file and the recent lines kept for diagnostics). */
    fun appendLog(line: String) {
        val now = System.currentTimeMillis()
        Log.i("xcertplay-usb", line)
        sessionLog?.append(formattedLogLine(line, now))
        val post = synchronized(logLines) {
            logLines.addLast(now to line)
            while (logLines.size > MAX_LOG_LINES) logLines.removeFirst()
            logLines.size == 1
        }
        if (post) mainHandler.postDelayed(expireOldLogLines, LOG_LINE_MAX_AGE_MS)
    }

    /** Drops log lines older than [LOG_LINE_MAX_AGE_MS]; true while some remain. */
    fun expireLogLines(nowMillis: Long): Boolean = synchronized(logLines) {
        while (logLines.isNotEmpty() && nowMillis - logLines.first().first > LOG_LINE_MAX_AGE_MS) logLines.removeFirst()
        logLines.isNotEmpty()
    }

    /** Shows [text] as the current step of the connection (the waiting panel's line). */
    fun showStage(text: String) {
        stageText?.text = text
        if (setupProblem == null) connectionPanel?.visibility = if (pictureShown()) View.GONE else View.VISIBLE
        renderPanelRow()
    }

    /**
     * Shows [problem] on the waiting panel: its code and title, the reason (with [detail], what was
     * seen), the next step and the button that it offers. A problem that [stopsRetry] leaves the
     * attempt STUCK with its code and words, keeping its step (the home screen's row and the
     * recoveries read them).
     */
    fun showProblem(problem: SetupProblem, detail: String?, stopsRetry: Boolean = problem.stopsRetry) {
        val code = ConnectionError.codeOf(problem)
        val changed = setupProblem != problem
        setupProblem = problem
        if (changed) appendLog("setup problem $code ($problem)" + (detail?.let { ": " + it.take(200) } ?: ""))
        val words = SetupProblemText.words(problem)
        // A code without its own text in reasonEvidence gets its pointer to the problem's words.
        val pointer = "see SetupProblem for $code"
        val reason = ConnectionError.reasonEvidence(code, detail ?: "")
            .let { if (it.startsWith(pointer)) getString(words.reason) + it.substring(pointer.length) else it }
        problemTitle?.apply { text = "$code · ${getString(words.title)}"; visibility = View.VISIBLE }
        problemDetail?.apply { text = reason + "\n" + getString(words.next); visibility = View.VISIBLE }
        if (stopsRetry) synchronized(ConnectionProgress) {
            ConnectionProgress.set(ConnectionProgress.state.copy(
                phase = ConnectionProgress.Phase.STUCK,
                errorCode = code,
                stuckTitle = RecoveryUi.title(detail, getString(words.title)),
                stuckDetail = RecoveryUi.detail(detail, getString(words.reason) + " " + getString(words.next)),
            ))
        }
        val action = offeredAction(problem)
        problemButton?.apply {
            text = getString(action.label)
            visibility = View.VISIBLE
        }
        connectionPanel?.visibility = View.VISIBLE
        if (problem == SetupProblem.USB_PERMISSION_UNANSWERED) {
            mainHandler.removeCallbacks(usbPermissionPoll)
            mainHandler.postDelayed(usbPermissionPoll, 1_000L)
        }
        renderPanelRow()
    }

    /** Hides the problem shown by [showProblem]. */
    fun clearProblem() {
        if (setupProblem == null) return
        appendLog("setup problem cleared (" + setupProblem + ")")
        setupProblem = null
        problemTitle?.visibility = View.GONE
        problemDetail?.visibility = View.GONE
        problemButton?.visibility = View.GONE
        if (pictureShown()) connectionPanel?.visibility = View.GONE
        renderPanelRow()
    }

    /** The button offered for [problem]: the same table as the button's action. */
    private fun offeredAction(problem: SetupProblem): SetupProblemText.Action = when (problem) {
        SetupProblem.WIRELESS_PERMISSION_DENIED -> SetupProblemText.Action.ALLOW
        SetupProblem.VPN_GRANT_FAILED, SetupProblem.IPHONE_DROPPED_AT_ONCE, SetupProblem.VPN_CONSENT_DENIED -> SetupProblemText.Action.USE_WIRELESS
        SetupProblem.SYSTEM_HOTSPOT_LOCKED -> SetupProblemText.Action.OPEN_HOTSPOT_SETTINGS
        SetupProblem.CAR_BT_NO_RFCOMM -> SetupProblemText.Action.USE_WIRED
        else -> SetupProblemText.Action.TRY_AGAIN
    }

    /** The stage line for [status]: what the person waits for, in words. */
    fun friendlyStatus(status: CarPlayStatus): String {
        if (status is CarPlayStatus.Failed) return getString(R.string.status_failed, status.message)
        if (status is CarPlayStatus.SwitchingBluetoothRoute) return bluetoothRouteSwitchText(status)
        return getString(when (status) {
        is CarPlayStatus.SwitchingWifiLink -> R.string.host_switching_wifi_link
        is CarPlayStatus.HotspotReady, is CarPlayStatus.StartingHotspot -> R.string.starting_wireless_hotspot
        is CarPlayStatus.WaitingForIphoneWifi -> R.string.wait_iphone_wifi
        is CarPlayStatus.WaitingForIphoneReconnect, is CarPlayStatus.WaitingForPairedIphone -> R.string.waiting_for_paired_iphone
        is CarPlayStatus.DiscoveringMfi -> R.string.preparing_mfi_authentication
        is CarPlayStatus.WaitingForMfi -> R.string.waiting_for_mfi_coprocessor
        is CarPlayStatus.RequestingMfiPermission -> R.string.requesting_mfi_usb_permission
        is CarPlayStatus.MfiReady -> R.string.mfi_authentication_ready
        is CarPlayStatus.ConnectingBluetooth -> R.string.connecting_bluetooth
        is CarPlayStatus.RunningWireless -> R.string.wireless_carplay_control_running
        is CarPlayStatus.WirelessActive -> R.string.wireless_carplay_active
        is CarPlayStatus.DiscoveringIphone -> R.string.discovering_iphone
        is CarPlayStatus.WaitingForIphone -> R.string.waiting_for_iphone_over_usb
        is CarPlayStatus.RequestingIphonePermission -> R.string.requesting_iphone_usb_permission
        is CarPlayStatus.WaitingForReenumeration -> R.string.status_waiting_reenumeration
        is CarPlayStatus.SelectingConfiguration -> R.string.selecting_carplay_configuration
        is CarPlayStatus.OpeningDataPaths -> R.string.opening_usb_data_paths
        is CarPlayStatus.Pairing -> R.string.pairing_with_iphone
        is CarPlayStatus.WaitingForIphoneTrust -> R.string.setup_trust_pending_title
        is CarPlayStatus.WaitingForIphoneUnlock -> R.string.setup_iphone_locked_title
        is CarPlayStatus.ConnectingControl -> R.string.connecting_iap2_control
        is CarPlayStatus.AttachingNetwork -> if (wirelessEnabled) R.string.starting_airplay_service else R.string.status_attaching_ncm
        is CarPlayStatus.RunningControl -> R.string.carplay_control_running
        is CarPlayStatus.ControlEnded -> R.string.carplay_control_window_ended
        else -> R.string.starting
        })
    }

    /** Remembers [status] and keeps the times that later checks need (the wired wait for the iPhone). */
    fun noteSetupStatus(status: CarPlayStatus) {
        lastStatus = status
        val waiting = status == CarPlayStatus.WaitingForIphone || status == CarPlayStatus.DiscoveringIphone
        if (waiting && !wirelessEnabled) {
            if (waitingForIphoneSince == 0L) {
                waitingForIphoneSince = SystemClock.elapsedRealtime()
                mainHandler.removeCallbacks(noIphoneCheck)
                mainHandler.postDelayed(noIphoneCheck, NO_IPHONE_AFTER_MS)
            }
        } else {
            waitingForIphoneSince = 0L
            mainHandler.removeCallbacks(noIphoneCheck)
        }
        if (status is CarPlayStatus.WaitingForIphoneWifi || status == CarPlayStatus.WirelessActive) {
            vpnConsentAwaitsIphone = false
        }
    }

    fun bluetoothRouteSwitchText(status: CarPlayStatus.SwitchingBluetoothRoute): String =
        getString(R.string.host_bluetooth_route_switched, status.from.toString(), status.to.toString())

    fun hotspotModeLabel(mode: WirelessHotspotMode): String =
        mode.name.lowercase(Locale.ROOT).replace('_', ' ')

    /** Redraws the status row of the waiting panel from the connection progress. */
    fun renderPanelRow() {
        val row = panelRow ?: return
        val state = ConnectionProgress.state
        val problem = setupProblem
        val tone = when {
            problem != null || state.picture?.failedCode != null -> ConnectionUi.Tone.BAD
            state.phase == ConnectionProgress.Phase.CONNECTED -> ConnectionUi.Tone.OK
            state.phase == ConnectionProgress.Phase.IDLE -> ConnectionUi.Tone.INFO
            else -> ConnectionUi.Tone.BUSY
        }
        val title = problemTitle?.takeIf { problem != null }?.text?.toString()
            ?: stageText?.text?.toString()?.takeIf { it.isNotEmpty() }
            ?: getString(R.string.starting)
        // A picture that did not come in time is told with its code, over the picture if need be.
        val failed = state.picture?.failedCode?.takeIf { it.isNotEmpty() }
        if (failed != null) connectionPanel?.visibility = View.VISIBLE
        val sub = failed?.let { it + " · " + state.picture?.failedReason.orEmpty() } ?: state.picture?.line ?: state.handled ?: hotspotLine()
        val marks = ArrayList(ConnectionProgress.marksOf(state, state.phase))
        val segments = ConnectionUi.Segments(marks.size, state.step, state.phase == ConnectionProgress.Phase.STUCK, marks)
        val buttons = ArrayList<ConnectionUi.Button>()
        buttons.add(ConnectionUi.Button(getString(R.string.row_all_steps), ConnectionUi.RowAction.ALL_STEPS, false))
        if (wirelessEnabled) {
            buttons.add(ConnectionUi.Button(getString(R.string.host_quick_wifi_direct), ConnectionUi.RowAction.QS_WIFI_DIRECT, false))
            buttons.add(ConnectionUi.Button(getString(R.string.host_quick_wifi_qr), ConnectionUi.RowAction.QS_WIFI_QR, false))
            buttons.add(ConnectionUi.Button(getString(R.string.row_use_wired), ConnectionUi.RowAction.USE_WIRED, false))
        } else {
            buttons.add(ConnectionUi.Button(getString(R.string.row_use_wireless), ConnectionUi.RowAction.USE_WIRELESS, false))
        }
        buttons.add(ConnectionUi.Button(getString(R.string.host_cancel), ConnectionUi.RowAction.CANCEL, true))
        // "All steps" opens the checklist under the row.
        val steps = if (state.stepsExpanded) ConnectionSteps.paths(this, state.wireless, state.step, marks) else emptyList()
        row.bind(ConnectionUi.Row(tone, title, sub, steps, segments, buttons))
        // "Wi-Fi details" opens the Wi-Fi card under the row.
        row.bindWifiCard(controller?.hotspotInfo?.takeIf { state.wifiCardShown }, CarPlayHostActivityAction(this, 2), CarPlayHostActivityAction(this, 3))
    }

    /** The hotspot line of the panel in wireless mode; with the password only while it is shown. */
    private fun hotspotLine(): String {
        if (!wirelessEnabled) return ""
        val hs = hotspotStatus
        val ssid = hs.ssid ?: return hs.state
        val password = if (panelWifiPasswordShown) {
            CarPlayHostActivityFunction1(this, 5).invoke(ssid) as String? ?: ""
        } else ""
        return listOfNotNull(hs.state, ssid, hs.band, password.takeIf { it.isNotEmpty() }).joinToString(" · ")
    }

    /** Shows or hides the banner that says the iPhone stopped answering. */
    fun showLinkStalled(stalled: Boolean) {
        stalledBanner?.visibility = if (stalled) View.VISIBLE else View.GONE
    }

    /** Shows the detected display size (and the largest seen) under the panel. */
    fun updateResolutionMenu() {
        val size = activeDisplaySize ?: return
        val prefs = getSharedPreferences("free_auto_startup_size", Context.MODE_PRIVATE)
        resolutionLabel?.text = getString(R.string.host_display_size, size.width, size.height,
            prefs.getInt("max_w", size.width), prefs.getInt("max_h", size.height))
    }

    /** Re-applies the day/night look and tells the iPhone when it changed. */
    fun refreshAppearance() {
        val dark = Appearance.isDark(this)
        if (dark == darkMode) return
        darkMode = dark
        appendLog("appearance: " + if (dark) "dark" else "light")
        activeAirPlaySession?.let { live ->
            if (!airPlayCommandExecutor.isShutdown) airPlayCommandExecutor.execute { live.useDarkAppearance(dark) }
        }
    }

    /** Brings the host in front so a dialog ([reason]) shows over the projection, and holds it. */
    fun bringForwardForDialog(reason: String) {
        if (isFinishing || shuttingDown.get()) return
        holdingFrontForDialog = true
        holdUntil = SystemClock.elapsedRealtime() + DIALOG_HOLD_MS
        if (inFront) return
        Log.i("xcertplay-boot", "CarPlay brought forward for a dialog: $reason")
        runCatching {
            startActivity(Intent(this, CarPlayHostActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** A dialog ([reason]) was dismissed: the hold in front that it asked for ends. */
    fun dismissalReconcile(reason: String) {
        if (!holdingFrontForDialog) return
        Log.i("xcertplay-boot", "dialog dismissed ($reason): CarPlay no longer held in front")
        holdingFrontForDialog = false
        holdUntil = 0L
    }

    /**
     * Opens the home screen on [page]; the projection keeps running behind it. [quiet] opens it
     * without an animation (a wheel key, or the host giving way on its own).
     */
    @JvmOverloads
    fun showDiPlayHome(page: String = "home", quiet: Boolean = false) {
        PictureDiagnostics.record(this, "home-page", page)
        holdingFrontForDialog = false
        holdUntil = 0L
        val intent = Intent(this, DiPlayActivity::class.java)
            .putExtra("page", page)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK)
        if (quiet) intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        runCatching {
            startActivity(intent)
            @Suppress("DEPRECATION")
            if (quiet) overridePendingTransition(0, 0)
        }
    }

    /**
     * The waiting page gives way to the home screen (which shows the steps) when the host is not
     * in front anyway or the picture has gone ([reason] is logged).
     */
    fun homeInsteadOfWaitingPage(reason: String, quiet: Boolean) {
        if (shuttingDown.get() || !inFront || VideoPresentation.holdForFirstFrame(this)) return
        if (holdingFrontForDialog && SystemClock.elapsedRealtime() < holdUntil) return
        appendLog("home instead of the waiting page: $reason")
        showDiPlayHome("home", quiet)
    }

    // ================================================================== connection

    private fun pictureShown(): Boolean = sink?.mainPicture?.rendered == true && activeAirPlaySession != null

    /** Whether what the start needs (size, permissions, VPN consent) is there. */
    private fun prerequisitesMet(): Boolean {
        if (!microphonePermissionResolved) return false
        if (wirelessEnabled) return missingWirelessPermissions().isEmpty()
        return vpnReady
    }

    /** Starts the connection once the display size is known and the prerequisites are met. */
    fun maybeStartCarPlay() {
        if (shuttingDown.get() || isFinishing || controller != null) return
        val size = activeDisplaySize ?: return
        if (!prerequisitesMet()) {
            requestStartupPrerequisites()
            return
        }
        // A permission or consent problem on screen is answered once the prerequisites are met.
        val problem = setupProblem
        if (problem == SetupProblem.WIRELESS_PERMISSION_DENIED || problem == SetupProblem.VPN_CONSENT_DENIED ||
            problem == SetupProblem.VPN_CONSENT_PENDING) {
            clearProblem()
        }
        startCarPlay(restartGeneration, size)
    }

    /**
     * Builds the media sink and the controller of [generation] for [size]. Runs on the main
     * thread, after any earlier attempt was torn down.
     */
    fun startCarPlay(generation: Int, size: DisplaySize) {
        if (generation != restartGeneration || shuttingDown.get() || controller != null) return
        val prefs = getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
        val hevc = hevcDecision()
        val ceiling = videoCeiling.also { videoCeiling = null }
        var picture = pictureProfile(size, if (sessionForce30Fps) 30 else prefs.getInt("video_fps", 60), hevc.use && !sessionForceH264, ceiling)
        // A fallback goes on with its playback's state; any other start is a new playback's preflight.
        autoVideo = if (ceiling != null) autoVideo?.also { it.profile = picture }
        else if (AutoVideo.enabled(this)) AutoVideo.preflight(this, "$MAIN_SCREEN:${size.width}x${size.height}", picture).also { picture = it.profile }
        else null
        val sixtyFps = picture.fps >= 60
        val guard = VideoLoadGuard(sixtyFps, hevc.use && !sessionForceH264)
        val mediaSink = AndroidMediaSink(
            picture.width,
            picture.height,
            prefs.getBoolean("prefer_software_hevc", false),
            prefs.getBoolean("advanced_audio_channels", false),
            prefs.getBoolean("audio_focus", true),
            prefs.getInt("media_audio_channel", 0),
            prefs.getInt("navigation_audio_channel", 0),
            this,
            0,
            CarPlayHostActivityCallbacks(this, 8),
            AdaptiveMusicBuffer.select(this, "media", prefs.getInt("media_buffer_ms", 300), Build.VERSION.SDK_INT),
            { line: String -> runOnUiThread { appendLog(line) } },
            { playing: Boolean -> CarPlayMediaKeys.mediaAudioChanged(playing) },
            CarPlayHostActivityGuardAction(guard, this, MAIN_SCREEN, generation, sixtyFps, 0),
            prefs.getBoolean("call_audio_on_media", false),
            CarPlayHostActivityGuardAction(guard, this, MAIN_SCREEN, generation, sixtyFps, 1),
        )
        mediaSink.setScreenStreamActiveChangedListener(CarPlayHostActivityCallbacks(this, 8))
        sink = mediaSink
        videoView?.holder?.surface?.takeIf { it.isValid }?.let { stream.attachSurface(it) }
        displayDiagnosticAttempt = "$generation-" + SystemClock.elapsedRealtime()
        getSharedPreferences("diplay_display_diagnostics", Context.MODE_PRIVATE).edit()
            .putString("attempt", displayDiagnosticAttempt).apply()
        val next = CarPlayController(
            applicationContext,
            wirelessEnabled,
            picture.width,
            picture.height,
            picture.fps,
            hevc.use && !sessionForceH264,
            mediaSink,
            SessionEvents(generation),
            CarPlayHostActivityCallback(this, generation, 0),
        )
        controller = next
        CarPlayBackgroundSession.controller = next
        DisplayStability.capture(this, next)
        VideoPresentation.watch(this)
        CarPlayBackgroundSession.owner = WeakReference(this)
        ConnectionProgress.stopped()
        appendLog("CarPlay starting (generation $generation, ${size.width}x${size.height}, " +
            (if (wirelessEnabled) "wireless" else "wired") + ", hevc=${hevc.use && !sessionForceH264}: ${hevc.reason})")
        next.start()
    }

    /**
     * Tears the running attempt down and starts a new one ([reason] is logged). The teardown
     * (controller, then sink) runs on [teardownExecutor]; the new attempt starts on the main
     * thread after it.
     */
    fun restartCarPlay(reason: String) {
        if (shuttingDown.get()) return
        appendLog(reason)
        PictureDiagnostics.record(this, "restart", reason)
        val generation = ++restartGeneration
        val oldController = controller
        val oldSink = sink
        controller = null
        if (CarPlayBackgroundSession.controller === oldController) CarPlayBackgroundSession.controller = null
        sink = null
        activeAirPlaySession = null
        activeScreenStreamTypes.clear()
        mainHandler.removeCallbacks(firstFrameTick)
        firstFrameWatch = null
        showLinkStalled(false)
        val size = activeDisplaySize
        if (size == null) {
            teardownExecutor.execute { oldController?.close(); oldController?.awaitClosed(); oldSink?.close() }
            return
        }
        teardownExecutor.execute(CarPlayHostActivityLambda44(oldController, oldSink, this, generation, size))
    }

    /**
     * The connection was lost ([reason]): shows [problem] (with [detail]) when it stops the
     * retries, or schedules the next attempt with a growing delay.
     */
    fun reconnectAfterLoss(reason: String, problem: SetupProblem?, detail: String?) {
        if (shuttingDown.get()) return
        if (!wirelessEnabled && problem != null) {
            lastWiredProblem = problem
            if (problem.stopsRetry || reconnectAttempts >= MAX_WIRED_RETRIES) {
                wiredRetryStopped = true
                wiredStopProblem = problem
                wiredStopDetail = detail
                appendLog("wired retries stopped ($problem after $reconnectAttempts attempts)")
                showProblem(if (problem.stopsRetry) problem else SetupProblem.RETRIES_STOPPED, detail)
                return
            }
        }
        if (wiredRetryStopped && !wirelessEnabled) return
        if (reconnectScheduled) return
        reconnectAttempts++
        val delay = (RECONNECT_BASE_MS * (1L shl (reconnectAttempts - 1).coerceAtMost(4))).coerceAtMost(RECONNECT_MAX_MS)
        reconnectScheduled = true
        if (problem != null && problem != setupProblem) showProblem(problem, detail)
        appendLog("reconnect #$reconnectAttempts in ${delay} ms ($reason)")
        mainHandler.postDelayed(CarPlayHostEventTask(this, restartGeneration, reason, 0), delay)
    }

    /** The wired problem that the controller's failure [message] tells of, if it tells of one. */
    fun wiredProblem(message: String?): SetupProblem? {
        val text = message?.lowercase(Locale.ROOT) ?: return null
        return when {
            "usb_held" in text || "held by another app" in text -> SetupProblem.USB_HELD_BY_APP
            "permission" in text && "denied" in text -> SetupProblem.USB_PERMISSION_DENIED
            "not trusted" in text || "trust" in text && "declined" in text -> SetupProblem.IPHONE_NOT_TRUSTED
            "configuration" in text && "held" in text -> SetupProblem.USB_CONFIG_HELD
            "no-tcp" in text || "no tcp" in text || "did not open the wired" in text -> SetupProblem.WIRED_NO_TCP
            "tun" in text && "stuck" in text -> SetupProblem.VPN_TUN_STUCK
            "ncm" in text || "usb network" in text -> SetupProblem.USB_NETWORK_FAILED
            "carplay mode" in text -> SetupProblem.IPHONE_NOT_IN_CARPLAY_MODE
            else -> null
        }
    }

    /** The problem a lost session shows: the wired cause that stopped retries, or a lost connection. */
    fun sessionLostProblem(): SetupProblem? = when {
        wirelessEnabled -> null
        iphoneOnUsb() == false -> SetupProblem.IPHONE_LEFT_USB
        else -> SetupProblem.CONNECTION_LOST
    }

    /** Switches to wired ([wired] true) or wireless and starts the connection again. */
    fun useOtherConnection(wired: Boolean) {
        appendLog("switching to " + if (wired) "wired" else "wireless")
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("wireless_enabled", !wired).apply()
        wirelessEnabled = !wired
        wiredRetryStopped = false
        wirelessCertainFailures = 0
        bluetoothFailures = 0
        reconnectAttempts = 0
        autoResumeTimes.clear()
        promptGate.mMenuProviders.clear()
        clearProblem()
        if (prerequisitesMet()) restartCarPlay("Connection switched to " + if (wired) "wired" else "wireless")
        else {
            restartGeneration++
            teardownNow()
            requestStartupPrerequisites()
        }
    }

    private fun teardownNow() {
        val c = controller
        val s = sink
        controller = null
        if (CarPlayBackgroundSession.controller === c) CarPlayBackgroundSession.controller = null
        sink = null
        activeAirPlaySession = null
        teardownExecutor.execute { c?.close(); c?.awaitClosed(); s?.close() }
    }

    /** Whether an iPhone is on USB: null when the USB service cannot tell. */
    fun iphoneOnUsb(): Boolean? {
        val manager = systemService(UsbManager::class.java) ?: return null
        return runCatching { manager.deviceList.values.any { it.vendorId == 0x05AC } }.getOrNull()
    }

    /**
     * Frees the iPhone's USB from the app that holds it ([WiredUsbTakeover], off the main thread; a
     * root prompt may show over the projection); [CarPlayHostCallback] kind 0 takes the outcome and
     * [reason]. False when no iPhone is on USB.
     */
    fun takeOverUsb(reason: String): Boolean {
        val manager = systemService(UsbManager::class.java) ?: return false
        val device = runCatching { manager.deviceList.values.firstOrNull { it.vendorId == 0x05AC } }.getOrNull() ?: return false
        bringForwardForDialog("usb takeover")
        val onOutcome = CarPlayHostCallback(this, restartGeneration, reason, 0)
        Thread({
            val outcome = WiredUsbTakeover.run(device)
            runOnUiThread { onOutcome.invoke(outcome) }
        }, "xcertplay-usb-takeover").start()
        return true
    }

    /** Wakes the screen (the host is brought forward) and looks at the connection again. */
    fun wakeAndEvaluate() {
        runCatching {
            val power = systemService(PowerManager::class.java)
            @Suppress("DEPRECATION")
            power?.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "carup:host")?.acquire(3_000L)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (controller == null) maybeStartCarPlay()
    }

    /** A screen stream (110 main, 111 cluster) of [generation] started or stopped. */
    fun onSessionStateChanged(generation: Int, active: Boolean, code: Int) {
        if (generation != restartGeneration) return
        if (active) activeScreenStreamTypes.add(code) else activeScreenStreamTypes.remove(code)
        if (code == CLUSTER_SCREEN) {
            if (active) showClusterMap() else dismissClusterLayers()
        }
        if (code == MAIN_SCREEN) {
            CarPlayBackgroundSession.pictureStream = active
            if (active) {
                connectionPanel?.visibility = if (setupProblem == null) View.GONE else View.VISIBLE
                showHintOnce()
            } else if (!shuttingDown.get()) {
                connectionPanel?.visibility = View.VISIBLE
            }
        }
        appendLog("screen stream $code " + if (active) "active" else "stopped")
    }

    private fun showHintOnce() {
        val prefs = getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
        if (prefs.getBoolean("gesture_hint_shown", false)) return
        prefs.edit().putBoolean("gesture_hint_shown", true).apply()
        carPlayHintView?.apply { alpha = 1f; visibility = View.VISIBLE }
        mainHandler.postDelayed(CarPlayHostActivityLambda7(this, 9), 5_000L)
    }

    /** Another head unit (or app) took the iPhone's session over: this one gives up. */
    fun onSessionTakenOver() {
        runOnUiThread {
            appendLog("CarPlay session taken over by another receiver; stopping")
            shutdown("session taken over") {}
            finish()
        }
    }

    /**
     * Stops the attempt for good ([reason] is logged): the controller and the sink close on
     * [teardownExecutor], then [then] runs on the main thread.
     */
    fun shutdown(reason: String, then: () -> Unit) {
        if (!shuttingDown.compareAndSet(false, true)) {
            then()
            return
        }
        appendLog("CarPlay shutting down: $reason")
        restartGeneration++
        mainHandler.removeCallbacks(firstFrameTick)
        firstFrameWatch = null
        stopCoverWatch()
        val c = controller
        val s = sink
        controller = null
        if (CarPlayBackgroundSession.controller === c) CarPlayBackgroundSession.controller = null
        sink = null
        activeAirPlaySession = null
        activeScreenStreamTypes.clear()
        CarPlayBackgroundSession.active = false
        CarPlayBackgroundSession.pictureStream = false
        ConnectionProgress.stopped()
        teardownExecutor.execute {
            runCatching { c?.close(); c?.awaitClosed() }
            runCatching { s?.close() }
            mainHandler.post { then() }
        }
    }

    /**
     * The person stopped the connection (from the home screen, or a new start replaces this
     * one): the host shuts down and finishes; [HostLaunch.afterGone] runs when it is destroyed.
     */
    fun stopForPerson(reason: String) {
        if (shuttingDown.get()) return
        Log.i("xcertplay-boot", "CarPlay screen stopped by the person: $reason")
        holdingFrontForDialog = false
        holdUntil = 0L
        shutdown(reason) {}
        finish()
    }

    // ================================================================== permissions and consent

    /** Asks, one at a time, for what the start needs; starts when all is there. */
    fun requestStartupPrerequisites() {
        if (shuttingDown.get() || isFinishing) return
        if (!microphonePermissionResolved) {
            if (checkSelfPermissionCompat(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                microphoneAvailable = true
                microphonePermissionResolved = true
            } else {
                // Asked once; the answer (either way) resolves it and calls back here.
                if (promptGate.mMenuProviders.add("microphone")) microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                return
            }
        }
        if (wirelessEnabled) {
            if (missingWirelessPermissions().isNotEmpty()) {
                if (promptGate.mMenuProviders.contains("wireless-permissions")) {
                    showProblem(SetupProblem.WIRELESS_PERMISSION_DENIED, null)
                } else {
                    requestWirelessPermissions()
                }
                return
            }
        } else if (!vpnReady) {
            vpnReady = runCatching { VpnService.prepare(this) == null }.getOrDefault(false)
            if (!vpnReady) {
                if (iphoneOnUsb() != true) {
                    // Nothing to tunnel to yet: the consent is asked when the iPhone arrives.
                    vpnConsentAwaitsIphone = true
                    showStage(getString(R.string.waiting_for_iphone_over_usb))
                } else {
                    requestVpnConsent()
                }
                return
            }
        }
        maybeStartCarPlay()
    }

    /** Asks for the VPN consent that the wired network needs (once per run). */
    fun requestVpnConsent() {
        if (awaitingVpnConsent || !promptGate.mMenuProviders.add("vpn")) return
        vpnConsentAwaitsIphone = false
        val intent = runCatching { VpnService.prepare(this) }.getOrNull()
        val remembered = getSharedPreferences("wired_vpn_auth", Context.MODE_PRIVATE).getBoolean("confirmed", false)
        val first = when {
            intent == null -> WiredVpnAuth.First.READY
            remembered -> WiredVpnAuth.First.GRANT_REMEMBERED
            packageManager.resolveActivity(intent, 0) != null -> WiredVpnAuth.First.SYSTEM_SHEET
            else -> WiredVpnAuth.First.OWN_DIALOG
        }
        appendLog("wired VPN consent: $first")
        when (first) {
            WiredVpnAuth.First.READY -> onVpnConsentAnswer(true)
            WiredVpnAuth.First.GRANT_REMEMBERED -> {
                awaitingVpnConsent = true
                grantVpnAfterConfirm(true)
            }
            WiredVpnAuth.First.SYSTEM_SHEET -> {
                awaitingVpnConsent = true
                showProblem(SetupProblem.VPN_CONSENT_PENDING, null)
                bringForwardForDialog("VPN consent")
                vpnSheetAskedAt = SystemClock.elapsedRealtime()
                runCatching { vpnConsent.launch(intent) }.onFailure { showOwnVpnDialog() }
            }
            else -> {
                awaitingVpnConsent = true
                showOwnVpnDialog()
            }
        }
    }

    /** The app's own consent dialog, for head units whose system sheet is missing or closes at once. */
    private fun showOwnVpnDialog() {
        showProblem(SetupProblem.VPN_CONSENT_PENDING, null)
        val remember = CheckBox(this).apply { text = getString(R.string.host_vpn_remember) }
        val answer = CarPlayHostActivityCallbacks(this, 11)
        ownVpnDialog = AlertDialog.Builder(this)
            .setTitle(R.string.host_vpn_title)
            .setMessage(R.string.host_vpn_message)
            .setView(remember)
            .setPositiveButton(R.string.host_vpn_confirm) { _, _ -> answer.invoke(true, remember.isChecked) }
            .setNegativeButton(R.string.host_vpn_deny) { _, _ -> answer.invoke(false, remember.isChecked) }
            .setOnDismissListener { dismissalReconcile("VPN consent") }
            .setCancelable(false)
            .show()
        bringForwardForDialog("VPN consent")
    }

    /** Asks for the permissions wireless needs (once per run). */
    fun requestWirelessPermissions() {
        val missing = missingWirelessPermissions()
        if (missing.isEmpty()) {
            maybeStartCarPlay()
            return
        }
        promptGate.mMenuProviders.add("wireless-permissions")
        bringForwardForDialog("wireless permissions")
        wirelessPermissions.launch(missing.toTypedArray())
    }

    private fun missingWirelessPermissions(): List<String> =
        requiredWirelessPermissions().filter { checkSelfPermissionCompat(it) != PackageManager.PERMISSION_GRANTED }

    /** The system VPN sheet answered. A sheet that closed within a second was never shown: the own dialog asks. */
    fun onVpnConsentAnswer(granted: Boolean) {
        dismissalReconcile("VPN consent")
        val quickCancel = !granted && vpnSheetAskedAt > 0L && SystemClock.elapsedRealtime() - vpnSheetAskedAt < 1_000L
        vpnSheetAskedAt = 0L
        val after = when {
            granted -> WiredVpnAuth.AfterSheet.READY
            quickCancel -> WiredVpnAuth.AfterSheet.OWN_DIALOG
            else -> WiredVpnAuth.AfterSheet.DENIED
        }
        appendLog("wired VPN consent answered: $after")
        when (after) {
            WiredVpnAuth.AfterSheet.READY -> {
                awaitingVpnConsent = false
                vpnReady = true
                clearProblem()
                maybeStartCarPlay()
            }
            WiredVpnAuth.AfterSheet.OWN_DIALOG -> showOwnVpnDialog()
            else -> {
                awaitingVpnConsent = false
                showProblem(SetupProblem.VPN_CONSENT_DENIED, null)
            }
        }
    }

    fun onWirelessPermissionsAnswer() {
        dismissalReconcile("wireless permissions")
        val missing = missingWirelessPermissions()
        appendLog("wireless permissions answered; missing=" + missing)
        if (missing.isEmpty()) {
            if (setupProblem == SetupProblem.WIRELESS_PERMISSION_DENIED) clearProblem()
            requestStartupPrerequisites()
        } else {
            showProblem(SetupProblem.WIRELESS_PERMISSION_DENIED, missing.joinToString { it.substringAfterLast('.') })
        }
    }

    /** Location is only used for the day/night times; its answer refreshes the look. */
    fun onLocationAnswer(grants: Map<String, Boolean>) {
        appendLog("location permission: " + grants.entries.joinToString { it.key.substringAfterLast('.') + "=" + it.value })
        refreshAppearance()
    }

    /** Asks for location (for sunrise and sunset) when the automatic look is on. */
    fun requestLocationForAppearance() {
        val perms = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (perms.all { checkSelfPermissionCompat(it) == PackageManager.PERMISSION_GRANTED }) return
        locationPermission.launch(perms)
    }

    /** The person confirmed the own dialog (or earlier, [remembered]): the grant runs off the main thread. */
    fun grantVpnAfterConfirm(remembered: Boolean) {
        if (airPlayCommandExecutor.isShutdown) return
        airPlayCommandExecutor.execute(CarPlayHostActivityLambda34(this, remembered, 1))
    }

    // ================================================================== picture

    /** Queues the size of the video view ([width] x [height]) to be applied a moment later. */
    fun scheduleDisplaySize(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        pendingDisplaySize = viewContentSize(width, height)
        mainHandler.removeCallbacks(applyDisplaySize)
        mainHandler.postDelayed(applyDisplaySize, DISPLAY_SETTLE_MS)
    }

    /** The picture size for a view of [width] x [height]: even numbers, as the video codecs need. */
    fun viewContentSize(width: Int, height: Int): DisplaySize = DisplaySize(width and 1.inv(), height and 1.inv())

    /** Keeps the largest display size seen on this head unit (by area). */
    fun recordDetectedMaximum(size: DisplaySize) {
        val prefs = getSharedPreferences("free_auto_startup_size", Context.MODE_PRIVATE)
        val w = prefs.getInt("max_w", 0)
        val h = prefs.getInt("max_h", 0)
        if (size.width.toLong() * size.height > w.toLong() * h) {
            prefs.edit().putInt("max_w", size.width).putInt("max_h", size.height).apply()
        }
    }

    /** Fits the video view to the window keeping the picture's aspect (pillar- or letterbox). */
    fun applyVideoFit() {
        val view = videoView ?: return
        val frame = root ?: return
        val size = activeDisplaySize ?: return
        val fw = frame.width
        val fh = frame.height
        if (fw <= 0 || fh <= 0) return
        val scale = minOf(fw.toFloat() / size.width, fh.toFloat() / size.height)
        val lp = view.layoutParams as FrameLayout.LayoutParams
        val w = (size.width * scale).toInt()
        val h = (size.height * scale).toInt()
        if (lp.width != w || lp.height != h) {
            lp.width = w
            lp.height = h
            lp.gravity = Gravity.CENTER
            view.layoutParams = lp
        }
    }

    /** Hides the system bars that the settings hide. */
    fun applyFullscreenMode() {
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (hideTopBar) flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (hideBottomBar) flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        if (hideTopBar || hideBottomBar) flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = flags
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Checks that the picture shows when the host is visible ([resumed]: just came in front): a
     * picture stream without a rendered frame asks the iPhone for a key frame.
     */
    fun checkVisibleFrame(resumed: Boolean) {
        val session = activeAirPlaySession ?: return
        val picture = sink?.mainPicture ?: return
        if (!pageVisible || picture.rendered || firstFrameWatch != null) return
        if (picture.hasSurface && !airPlayCommandExecutor.isShutdown) {
            appendLog("picture check (" + (if (resumed) "resumed" else "timer") + "): no frame shown; asking for a key frame")
            airPlayCommandExecutor.execute { airPlaySink.sendKeyFrame(session) }
        }
    }

    /**
     * The sink's load guard concluded that the head unit cannot keep up ([adaptation], from
     * per-second counts when [perSecond]): the next attempt drops 60 fps or HEVC for this session.
     */
    fun adaptVideoLoad(screen: Int, adaptation: VideoLoadGuard.Adaptation, perSecond: Boolean, generation: Int, sixtyFps: Boolean) {
        if (generation != restartGeneration || shuttingDown.get() || screen != MAIN_SCREEN) return
        val drop60 = adaptation.to30Fps && sixtyFps
        val dropHevc = adaptation.toH264
        appendLog("video load (" + (if (perSecond) "per second" else "10 s windows") + "): ${adaptation.why}; " +
            "dropping " + listOfNotNull("60 fps".takeIf { drop60 }, "HEVC".takeIf { dropHevc }).joinToString(" and ") + " for this session")
        if (drop60) sessionForce30Fps = true
        if (dropHevc) sessionForceH264 = true
        if (!drop60 && !dropHevc) return
        quietRebuildSince = SystemClock.elapsedRealtime()
        mainHandler.removeCallbacks(rebuildFallback)
        mainHandler.postDelayed(rebuildFallback, 45_000L)
        restartCarPlay("Reconnecting with a lighter video load")
    }

    /**
     * The picture the iPhone draws for a view of [size] at [fps]: the automatic video profile (on at
     * first) takes the largest step up to the Resolution setting that the head unit's decoder of
     * [hevc] or H.264 plays (up to [ceiling] instead after a decoder rejection); without it the
     * setting's size is used when that decoder takes it, and otherwise the full size, telling that
     * the smaller one cannot be used (kind 15).
     */
    fun pictureProfile(size: DisplaySize, fps: Int, hevc: Boolean, ceiling: Int? = null): VideoPolicy.Profile {
        val tenths = loadDisplayScaleTenths()
        val type = if (hevc) "video/hevc" else "video/avc"
        // What the head unit's decoders of that type play, read once from the codec list.
        val capabilities = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .filter { info -> !info.isEncoder && info.supportedTypes.any { it.equals(type, ignoreCase = true) } }
                .mapNotNull { it.getCapabilitiesForType(type).videoCapabilities }
        }.getOrDefault(emptyList())
        val decoder = VideoPolicy.Limits { w, h, rate -> capabilities.any { it.areSizeAndRateSupported(w, h, rate.toDouble()) } }
        val picture = if (AutoVideo.enabled(this)) VideoPolicy.choose(size.width, size.height, fps, ceiling ?: tenths * 10, decoder)
        else viewContentSize(size.width * tenths / 10, size.height * tenths / 10).let { smaller ->
            if (tenths == 10 || decoder.supports(smaller.width, smaller.height, fps)) VideoPolicy.Profile(smaller.width, smaller.height, fps)
            else VideoPolicy.Profile(size.width, size.height, fps).also { mainHandler.post(CarPlayHostActivityLambda7(this, 15)) }
        }
        appendLog("picture: ${picture.width}x${picture.height} at ${picture.fps} fps for the view's ${size.width}x${size.height}")
        return picture
    }

    /**
     * The main picture's video recovery after [error] ("Decoder rejected video configuration"): with the
     * automatic video profile, the session starts again under the next lower ceiling.
     */
    fun recoverVideo(error: String) {
        val state = autoVideo ?: return
        val size = activeDisplaySize ?: return
        val ceiling = AutoVideo.recovering(this, state, error, size.width)
        if (ceiling == 0) return
        videoCeiling = ceiling
        restartCarPlay("Decoder rejected ${state.profile.width}x${state.profile.height}; starting again under $ceiling%")
    }

    /** Whether this attempt asks the iPhone for HEVC. */
    fun hevcDecision(): AutoFrameRate.HevcDecision {
        if (sessionForceH264) return AutoFrameRate.HevcDecision(false, "H.264 for this session (video load)")
        if (!loadHevcEnabled()) return AutoFrameRate.HevcDecision(false, "HEVC off in settings")
        // Software HEVC decoders cannot keep up with a full-screen stream: only a hardware one counts.
        val decoder = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
                !info.isEncoder && info.supportedTypes.any { it.equals("video/hevc", ignoreCase = true) } &&
                    !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")
            }?.name
        }.getOrNull()
        return if (decoder != null) AutoFrameRate.HevcDecision(true, "hardware HEVC decoder $decoder")
        else AutoFrameRate.HevcDecision(false, "no hardware HEVC decoder")
    }

    /** A cluster presentation has its surface: the sink draws the cluster stream (111) on it. */
    fun onClusterSurface(surface: Surface) {
        val old = clusterSurface
        if (old === surface) return
        if (old != null) sink?.clearSurface(CLUSTER_SCREEN, old)
        clusterSurface = surface
        sink?.setSurface(CLUSTER_SCREEN, surface)
        // The map draws from now on, as on the cluster map presentation.
        genericCluster?.waitingLabel?.visibility = View.GONE
        appendLog("Cluster map: surface ready")
    }

    /**
     * The cluster stream (111) runs: it is shown on the car's cluster, the BYD cluster display
     * when there is one, otherwise the presentation display chosen in the settings.
     */
    private fun showClusterMap() {
        if (clusterPresentation != null || genericCluster != null) return
        // The theme picked in the settings chooses the BYD cluster display; the full map at first.
        val theme = getSharedPreferences("diplay_cluster_layout", Context.MODE_PRIVATE).getString("theme", null)
            ?.let { stored -> DiLink51ClusterLayout.Theme.values().firstOrNull { it.name == stored } } ?: DiLink51ClusterLayout.Theme.MAP
        val byd = GenericClusterPlaceholder.findDisplay(this, theme)
        if (byd != null) {
            val size = GenericClusterPlaceholder.sizeOf(byd)
            val ref = Ref.ObjectRef<ClusterMapPresentation>()
            val shown = ClusterMapPresentation(this, byd, size.x, size.y, CarPlayHostActivityLambda61(this, ref, 0))
            ref.element = shown
            shown.setOnDismissListener(CarPlayHostActivityLambda62(this, true, ref))
            runCatching {
                shown.show()
                clusterPresentation = shown
                clusterLayers[true] = shown
                appendLog("Cluster map: shown on display " + byd.displayId)
            }.onFailure { appendLog("Cluster map: could not show (" + it.javaClass.simpleName + ")") }
            return
        }
        val target = Appearance.select(Appearance.candidates(this), Appearance.choice(this)) ?: return
        val display = Appearance.presentationDisplays(this).firstOrNull { it.displayId == target.id } ?: return
        GenericClusterPlaceholder.dismiss("map stream")
        val percent = getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getInt("cluster_map_scale_percent", 83)
            .takeIf { it in CarPlayClusterDisplay.scalePresets } ?: 83
        val (sw, sh) = CarPlayClusterDisplay.genericStreamSize(target.width, target.height, percent)
        val ref = Ref.ObjectRef<GenericClusterPresentation>()
        val shown = GenericClusterPresentation(GenericClusterDisplay.PresentationContext(this), display, sw, sh, CarPlayHostActivityLambda61(this, ref, 1))
        ref.element = shown
        shown.setOnDismissListener(CarPlayHostActivityLambda65(this, ref, target))
        runCatching {
            shown.show()
            genericCluster = shown
            genericClusterSize = DisplaySize(sw, sh)
            clusterLayers[false] = shown
            appendLog("Cluster map: generic presentation shown display=" + target.id + " stream=" + sw + "x" + sh)
        }.onFailure { appendLog("Cluster map: generic presentation failed (" + it.javaClass.simpleName + ")") }
    }

    private fun dismissClusterLayers() {
        clusterSurface?.let { sink?.clearSurface(CLUSTER_SCREEN, it) }
        clusterSurface = null
        clusterLayers.values.toList().forEach { (it as? Dialog)?.let { d -> runCatching { d.dismiss() } } }
        clusterLayers.clear()
        clusterPresentation?.let { runCatching { it.dismiss() } }
        clusterPresentation = null
        genericCluster?.let { runCatching { it.dismiss() } }
        genericCluster = null
    }

    fun stopCoverWatch() {
        coverWatch = null
        mainHandler.removeCallbacks(coverTick)
    }

    /** Whether the screen is off or the keyguard is up (the cover watch does nothing then). */
    fun screenOffOrLocked(): Boolean {
        val power = systemService(PowerManager::class.java)
        val keyguard = systemService(android.app.KeyguardManager::class.java)
        return power?.isInteractive == false || keyguard?.isKeyguardLocked == true
    }

    // ================================================================== touch and keys

    /**
     * Carries out a gesture [decision] for [event] (null from the gesture timer): touches are
     * forwarded to the iPhone, held back, flushed or dropped, or the gesture opens the menu or
     * releases CarPlay.
     */
    fun applyGesture(decision: CarPlayGestures.Decision, event: MotionEvent?) {
        when (decision.action) {
            CarPlayGestures.Action.FORWARD -> event?.let { forwardTouch(it) }
            CarPlayGestures.Action.HOLD -> event?.let { heldTouches.add(MotionEvent.obtain(it)) }
            CarPlayGestures.Action.FLUSH_AND_FORWARD -> {
                flushHeld()
                event?.let { forwardTouch(it) }
            }
            CarPlayGestures.Action.FLUSH -> flushHeld()
            CarPlayGestures.Action.DROP -> dropHeld()
            CarPlayGestures.Action.RELEASE_CARPLAY -> {
                dropHeld()
                appendLog("three fingers: leaving CarPlay for the home screen (" + decision.why + ")")
                showDiPlayHome()
            }
            CarPlayGestures.Action.OPEN_MENU -> {
                dropHeld()
                appendLog("gesture: opening the Free Auto menu (" + decision.why + ")")
                showDiPlayHome("settings", true)
            }
        }
    }

    private fun flushHeld() {
        val held = heldTouches.toList()
        heldTouches.clear()
        held.forEach { forwardTouch(it); it.recycle() }
    }

    private fun dropHeld() {
        heldTouches.forEach { it.recycle() }
        heldTouches.clear()
    }

    /**
     * Sends the touch contacts of [event], normalized to the picture, to the iPhone as a report of
     * its touch device. The report builder keeps each finger in its slot, so it lives as long as
     * the session that it reports to.
     */
    private fun forwardTouch(event: MotionEvent) {
        val session = activeAirPlaySession ?: return
        val view = videoView ?: return
        val (width, height) = session.touchSize ?: return
        // Normalized contacts to the pixels of the touch device's declared range.
        val contacts = AudioSessionLine.contacts(event, 0f, 0f, view.width.toFloat(), view.height.toFloat())
            .mapTo(ArrayList()) { AirPlayContact(it.x * (width - 1), it.y * (height - 1), it.id, it.down) }
        val builder = touchReports.takeIf { touchReportSession === session }
            ?: WNafUtil3(TOUCH_REPORT).also { touchReports = it; touchReportSession = session }
        val report = builder.report(contacts)
        if (airPlayCommandExecutor.isShutdown) return
        airPlayCommandExecutor.execute { runCatching { session.sendHidReport(AirPlayHid.TOUCH, report) } }
    }

    /**
     * The head unit's media keys (CarPlayMediaKeys' transport codes: 1 play, 2 pause, 3 play/pause,
     * 4 next, 5 previous) go to the iPhone as a press and release on its Media Buttons device, whose
     * report holds one bit per button in the order of [AirPlayHid.MEDIA_BUTTONS_DESCRIPTOR].
     */
    private val mediaKeys = CarPlayMediaKeysListener { code, name ->
        val session = activeAirPlaySession
        val bit = when (code) { 3 -> 0x01; 4 -> 0x02; 5 -> 0x04; 1 -> 0x08; 2 -> 0x10; else -> 0 }
        if (session == null || bit == 0 || airPlayCommandExecutor.isShutdown) return@CarPlayMediaKeysListener false
        appendLog("media key $name to the iPhone")
        airPlayCommandExecutor.execute {
            runCatching {
                session.sendHidReport(AirPlayHid.MEDIA_BUTTONS, byteArrayOf(bit.toByte()))
                session.sendHidReport(AirPlayHid.MEDIA_BUTTONS, byteArrayOf(0))
            }
        }
        true
    }

    private var touchReports: WNafUtil3? = null
    private var touchReportSession: AirPlaySession? = null

    /** Keeps the gesture timer running while a gesture waits for its deadline. */
    fun scheduleGestureTimer() {
        mainHandler.removeCallbacks(gestureTimer)
        val state = gestures.state
        if (state == CarPlayGestures.State.HOLD_BACK || state == CarPlayGestures.State.EDGE_HOLD) {
            val wait = (gestures.deadline - SystemClock.uptimeMillis()).coerceAtLeast(0L)
            mainHandler.postDelayed(gestureTimer, wait)
        }
    }

    /** Back held ([why]): the projection stops and the home screen opens. */
    fun onBackLongPress(why: String) {
        backLongDone = true
        appendLog("Back long press ($why): stopping CarPlay")
        HostLaunch.personStopped("Back held on the CarPlay screen")
        showDiPlayHome()
    }

    // ================================================================== receivers

    private fun registerReceivers() {
        val usb = CarPlayUsbReceiver(this, 0)
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply { addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) }
        if (runCatching { registerReceiver(usb, filter) }.isSuccess) usbReceiver = usb
        val hotspot = CarPlayUsbReceiver(this, 1)
        if (runCatching { registerReceiver(hotspot, IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED")) }.isSuccess) hotspotWatch = hotspot
        usbPresence.present = iphoneOnUsb()
    }

    private fun unregisterReceivers() {
        listOfNotNull(usbReceiver, hotspotWatch, hotspotStateReceiver).forEach { runCatching { unregisterReceiver(it) } }
        usbReceiver = null
        hotspotWatch = null
        hotspotStateReceiver = null
    }

    // ================================================================== nested types

    /** The main picture's surface on its way to the sink (screen 110). */
    inner class PictureStream {
        private var attached: Surface? = null

        fun attachSurface(surface: Surface?) {
            val current = sink
            val old = attached
            if (surface == null) {
                if (old != null) current?.clearSurface(MAIN_SCREEN, old)
                attached = null
                return
            }
            attached = surface
            current?.setSurface(MAIN_SCREEN, surface)
        }
    }

    /** Requests to the iPhone about the main picture. */
    inner class PictureRequests {
        /** Asks [session] for a key frame (a socket write: call it off the main thread). */
        fun sendKeyFrame(session: AirPlaySession) {
            CarPlayHostActivityLambda57(session, 0).run()
        }
    }

    /** The session events of one attempt ([generation]), posted to the main thread. */
    inner class SessionEvents(private val generation: Int) : AirPlaySessionListener {
        private val host = this@CarPlayHostActivity

        override fun onSessionActive(airPlaySession: AirPlaySession) {
            mainHandler.post(SessionChangeTask(generation, host, airPlaySession))
        }

        override fun onSessionEnded(airPlaySession: AirPlaySession) {
            LinkDiagnostics.closed(airPlaySession)
            mainHandler.post(SessionChangeTask(host, airPlaySession, generation))
        }

        override fun onPeerStalled(airPlaySession: AirPlaySession, stalled: Boolean) {
            mainHandler.post(PeerStallTask(generation, host, stalled, airPlaySession))
        }

        override fun onTransportError(message: String) {
            mainHandler.post(CarPlayHostEventTask(host, generation, message, 1))
        }

        override fun onDebugLog(message: String) {
            mainHandler.post(CarPlayHostEventTask(generation, host, message))
        }

        override fun onCommand(airPlaySession: AirPlaySession, type: String, body: Map<String, Any?>) {
            mainHandler.post(CarPlayHostEventTask(generation, host, "iPhone command $type"))
        }

        override fun onDeviceInfo(airPlaySession: AirPlaySession, deviceInfo: AirPlayDeviceInfo) {
            mainHandler.post(CarPlayHostEventTask(generation, host, "Phone display peer $deviceInfo"))
        }

        override fun onHostUiRequested(airPlaySession: AirPlaySession) {
            mainHandler.post {
                if (generation == restartGeneration && !shuttingDown.get() && !inFront) {
                    appendLog("iPhone asked for the CarPlay screen")
                    runCatching {
                        startActivity(Intent(host, CarPlayHostActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                    }
                }
            }
        }

        override fun onRemoteControlMessage(airPlaySession: AirPlaySession, streamHandle: Long, message: Map<String, Any?>) {
            mainHandler.post(CarPlayHostEventTask(generation, host, "remote control stream=$streamHandle " + message.keys))
        }

        override fun onVideoFrameRendered(airPlaySession: AirPlaySession) {
            LinkDiagnostics.firstFrame(airPlaySession)
            mainHandler.post {
                if (generation != restartGeneration) return@post
                // Once the picture has been stable (three seconds), the automatic profile learns from it.
                autoVideo?.let { state -> mainHandler.postDelayed({ if (generation == restartGeneration) AutoVideo.stable(host, state) }, 3_000L) }
                // The picture shows: the waiting panel gives way to it, as showStage does.
                if (setupProblem == null) connectionPanel?.visibility = View.GONE
                if (quietRebuildSince != 0L) {
                    appendLog("video-load rebuild: picture back after " + (SystemClock.elapsedRealtime() - quietRebuildSince) + " ms")
                    quietRebuildSince = 0L
                    mainHandler.removeCallbacks(rebuildFallback)
                }
            }
        }

        override fun onVideoPlaybackUiRequested(airPlaySession: AirPlaySession) {
            mainHandler.post {
                if (generation == restartGeneration && !shuttingDown.get()) {
                    runCatching { startActivity(Intent(host, CarPlayVideoActivity::class.java)) }
                }
            }
        }
    }

    /**
     * The system prompts asked once per run; a prompt asked again (a button on the problem) is
     * first taken out. The set keeps the name that its callers read.
     */
    class PromptGate {
        @JvmField val mMenuProviders = LinkedHashSet<String>()
    }

    /** The watch that brings the host back when the launcher takes over after a cover. */
    class CoverWatch(@JvmField val startedAt: Long) {
        @JvmField var finished = false
        @JvmField var coverSeen = false
        @JvmField var homeInARow = 0
    }

    /** The session log: one file per host in filesDir/logs, the newest few kept. */
    class SessionLogFile private constructor(private val file: File) {
        private val lock = Any()

        fun append(line: String) {
            synchronized(lock) { runCatching { file.appendText(line + "\n") } }
        }

        fun close() {}

        companion object {
            private const val KEEP = 5

            fun open(context: Context): SessionLogFile? = runCatching {
                val dir = File(context.filesDir, "logs").apply { mkdirs() }
                dir.listFiles { f -> f.name.startsWith("session-") }?.sortedByDescending { it.name }
                    ?.drop(KEEP - 1)?.forEach { it.delete() }
                SessionLogFile(File(dir, "session-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".log"))
            }.getOrNull()
        }
    }

    // Width and height of a display in pixels.
    class DisplaySize {
        @JvmField val width: Int
        @JvmField val height: Int

        constructor(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

        public override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DisplaySize) return false
            if (width != other.width) return false
            return height == other.height
        }

        public override fun hashCode(): Int {
            // Example: 1920x1080 gives 1920*31+1080 = 60600, while 1080x1920 gives 35400, so
            // orientation matters.
            return width * 31 + height
        }

        public override fun toString(): String {
            return "DisplaySize(width=$width, height=$height)"
        }
    }

    // Hotspot state as reported, with optional SSID, band, channel and backend.
    class HotspotStatus {
        val state: String
        val ssid: String?
        val band: String?
        val channel: Int?
        val backend: String?

        constructor(state: String, ssid: String?, band: String?, channel: Int?, backend: String?) {
            this.state = state
            this.ssid = ssid
            this.band = band
            this.channel = channel
            this.backend = backend
        }

        /**
         * Any argument left out keeps its current value, so copy(state = s) changes only state.
         */
        public fun copy(
            state: String = this.state,
            ssid: String? = this.ssid,
            band: String? = this.band,
            channel: Int? = this.channel,
            backend: String? = this.backend,
        ): HotspotStatus {
            return HotspotStatus(state, ssid, band, channel, backend)
        }

        public override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is HotspotStatus) return false
            if (state != other.state) return false
            if (ssid != other.ssid) return false
            if (band != other.band) return false
            if (channel != other.channel) return false
            if (backend != other.backend) return false
            return true
        }

        public override fun hashCode(): Int {
            var target = state.hashCode()
            // A null optional field contributes 0, so instances that are equal with nulls still hash
            // the same.
            target = 31 * target + (ssid?.hashCode() ?: 0)
            target = 31 * target + (band?.hashCode() ?: 0)
            target = 31 * target + (channel?.hashCode() ?: 0)
            return 31 * target + (backend?.hashCode() ?: 0)
        }

        public override fun toString(): String {
            return "HotspotStatus(state=$state, ssid=$ssid, band=$band, channel=$channel, backend=$backend)"
        }
    }

    companion object {
        /** How a dialog may hold the host in front (elapsed ms). */
        const val DIALOG_HOLD_MS = 60_000L
        const val MAIN_SCREEN = 110
        const val CLUSTER_SCREEN = 111
        /** The role of the report builder that turns touch contacts into the touch device's report. */
        private const val TOUCH_REPORT = 0
        private const val DISPLAY_SETTLE_MS = 300L
        private const val VISIBLE_FRAME_CHECK_MS = 5_000L
        private const val NO_IPHONE_AFTER_MS = 15_000L
        private const val MAX_WIRED_RETRIES = 5
        private const val RECONNECT_BASE_MS = 1_000L
        private const val RECONNECT_MAX_MS = 15_000L
        private const val MAX_LOG_LINES = 500
        const val LOG_LINE_MAX_AGE_MS = 10 * 60_000L

        /** Whether the video stream can be drawn through a hardware canvas (API 23+). */
        @JvmStatic
        val streamCanvas: CanvasSupport by lazy {
            val supported = Build.VERSION.SDK_INT >= 23
            CanvasSupport(
                if (supported) "Surface.lockHardwareCanvas" else "needs API 23",
                "API ${Build.VERSION.SDK_INT}",
                supported,
            )
        }

        /** Turns one touch [event] on [view] into a gesture decision and carries it out. */
        @JvmStatic
        fun handleTouch(host: CarPlayHostActivity, view: View, event: MotionEvent) {
            val phase = when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> CarPlayGestures.Phase.DOWN
                MotionEvent.ACTION_POINTER_DOWN -> CarPlayGestures.Phase.POINTER_DOWN
                MotionEvent.ACTION_MOVE -> CarPlayGestures.Phase.MOVE
                MotionEvent.ACTION_POINTER_UP -> CarPlayGestures.Phase.POINTER_UP
                MotionEvent.ACTION_UP -> CarPlayGestures.Phase.UP
                else -> CarPlayGestures.Phase.CANCEL
            }
            val fingers = ArrayList<CarPlayGestures.Finger>(event.pointerCount)
            for (i in 0 until event.pointerCount) {
                fingers.add(CarPlayGestures.Finger(event.getPointerId(i), event.getX(i), event.getY(i)))
            }
            val decision = host.gestures.decide(phase, fingers, SystemClock.uptimeMillis())
            host.applyGesture(decision, event)
            host.scheduleGestureTimer()
        }

        /** The runtime permissions that wireless needs on this Android release. */
        @JvmStatic
        fun requiredWirelessPermissions(): List<String> = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (Build.VERSION.SDK_INT >= 31) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_SCAN)
            }
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }

        /** A log line as the session log writes it: local time to the millisecond, then the text. */
        @JvmStatic
        fun formattedLogLine(line: String, millis: Long): String =
            SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(millis)) + " " + line
    }
}

// Whether the stream canvas is supported, with the reason and details behind it.
class CanvasSupport {
    val supported: Boolean
    val reason: String
    val details: String

    /**
     * The constructor order is reason, details, supported, which differs from the property and
     * toString order.
     */
    constructor(reason: String, details: String, supported: Boolean) {
        this.supported = supported
        this.reason = reason
        this.details = details
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CanvasSupport) return false
        if (supported != other.supported) return false
        if (reason != other.reason) return false
        if (details != other.details) return false
        return true
    }

    public override fun hashCode(): Int {
        // Combines the same three fields that equals compares, so equal instances hash alike.
        var target = supported.hashCode()
        target = 31 * target + reason.hashCode()
        return 31 * target + details.hashCode()
    }

    public override fun toString(): String {
        return "CanvasSupport(supported=$supported, reason=$reason, details=$details)"
    }
}

/** The lock under which the display diagnostic lines of one attempt are compared and stored. */
object DisplayDiagnosticSnapshot

/** What is on top of the host's task stack, for the cover watch. */
object CarPlayCover {
    enum class Top { COVER, HOME, UNKNOWN }

    /**
     * The launcher on top is [Top.HOME]; another app's activity is a [Top.COVER]; this app's own
     * screens, or a stack that cannot be read, are [Top.UNKNOWN].
     */
    @JvmStatic
    fun topOfStack(activity: android.app.Activity): Top {
        val manager = activity.systemService(android.app.ActivityManager::class.java) ?: return Top.UNKNOWN
        @Suppress("DEPRECATION")
        val top = runCatching { manager.getRunningTasks(1)?.firstOrNull()?.topActivity }.getOrNull() ?: return Top.UNKNOWN
        val home = runCatching {
            activity.packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY,
            )?.activityInfo?.packageName
        }.getOrNull()
        return when (top.packageName) {
            home -> Top.HOME
            activity.packageName -> Top.UNKNOWN
            else -> Top.COVER
        }
    }
}

/**
 * The audio channel preview of the settings ([pid], the preview's stream) was applied while this
 * attempt ([generation]) runs: it is logged, and when the mapping change needs a new session
 * ([generationBump]) the connection starts again so that the sink takes it.
 */
class AudioChannelPreviewUpdate(
    private val host: CarPlayHostActivity,
    private val generation: Int,
    private val generationBump: Boolean,
    private val pid: Int,
) : Runnable {
    override fun run() {
        if (host.isFinishing || host.shuttingDown.get() || generation != host.restartGeneration) return
        host.appendLog("audio channel preview $pid" + if (generationBump) "; reconnecting so the new mapping applies" else "")
        if (generationBump) host.restartCarPlay("Audio channel mapping changed")
    }
}
