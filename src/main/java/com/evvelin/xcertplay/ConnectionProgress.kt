package com.evvelin.xcertplay

import com.renbedor.v11.VideoPresentation
import com.evvelin.xcertplay.usbbt.UsbBtReconnectMonitor

/**
 * The connection state the overlay draws from: phase, checklist step,
 * collected evidence and the reported video status. Every write goes
 * through [set].
 */
object ConnectionProgress {

    enum class Phase { IDLE, CONNECTING, RECONNECTING, STUCK, CONNECTED }

    /** Why the current [Phase.RECONNECTING] exists. */
    enum class WaitReason { STARTUP, LOST, RESTART }

    /** Video status as reported by [VideoPresentation]. */
    data class Picture(
        val line: String,
        /** Set only when the video failed. */
        @JvmField val failedCode: String? = null,
        /** The human words beside [failedCode]. */
        val failedReason: String? = null,
        /** Whether video data has been seen. */
        @JvmField val dataSeen: Boolean = false,
    )

    data class State(
        @JvmField val phase: Phase = Phase.IDLE,
        @JvmField val wireless: Boolean = true,
        /** Which checklist step to show ([ConnectionSteps]). */
        @JvmField val step: Int = 1,
        /** When this attempt began. */
        @JvmField val startedAt: Long = 0L,
        /** When the current step began. */
        val stepSince: Long = 0L,
        val note: String? = null,
        @JvmField val stuckTitle: String? = null,
        val stuckDetail: String? = null,
        val connectedAt: Long = 0L,
        val fps: Int = 0,
        val hevc: Boolean = false,
        /** What the [Phase.RECONNECTING] chip is waiting for. */
        val waitReason: WaitReason = WaitReason.STARTUP,
        val waited: Boolean = false,
        val automatic: Boolean = true,
        /** Whether the checklist is expanded. */
        val stepsExpanded: Boolean = false,
        /** An iPhone was plugged in after a cancel. */
        val iphoneAfterCancel: Boolean = false,
        @JvmField val errorCode: String? = null,
        /** Text of the message that handled the current error. */
        val handled: String? = null,
        val picture: Picture? = null,
        /** Whether the Wi-Fi card is shown. */
        val wifiCardShown: Boolean = false,
        /** Checkpoints that actually happened this session. */
        val evidence: Set<ConnectionSteps.Ev> = emptySet(),
        val route: ConnectionSteps.Route = ConnectionSteps.Route.ANY,
    )

    /**
     * Reads need no lock. Read-modify-write callers hold the monitor so each copy starts from the
     * latest state.
     */
    @Volatile @JvmField var state: State = State()

    /** The clock every timestamp is taken from. */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() }

    /** Evidence of a connected session: session, plus picture facts when no
     *  video problem is reported, plus the wireless join steps. */
    fun connectedEvidence(s: State): Set<ConnectionSteps.Ev> =
        s.evidence + ConnectionSteps.Ev.SESSION +
            (if (s.picture == null) setOf(ConnectionSteps.Ev.DATA, ConnectionSteps.Ev.PICTURE) else emptySet()) +
            (if (s.wireless) setOf(ConnectionSteps.Ev.JOINED, ConnectionSteps.Ev.FOUND_CAR) else emptySet())

    /** The step shown while connected, derived from the evidence. */
    fun connectedStep(s: State, evidence: Set<ConnectionSteps.Ev>): Int {
        val steps = ConnectionSteps.of(s.wireless)
        // The last argument is steps.size minus 1 when wireless and minus 2 when wired, so six
        // steps give 5 or 4.
        return ConnectionSteps.current(
            s.wireless,
            evidence,
            s.route,
            1,
            steps.size - if (s.wireless) 1 else 2,
        )
    }

    /** Checklist marks for the given phase. */
    fun marksOf(s: State, phase: Phase): List<ConnectionSteps.Mark> = when (phase) {
        // IDLE ignores collected evidence and route and uses step 0.
        Phase.IDLE -> ConnectionSteps.marks(
            s.wireless, emptySet(), ConnectionSteps.Route.ANY, 0, false, true,
        )
        Phase.CONNECTED -> connectedEvidence(s).let { ev ->
            ConnectionSteps.marks(
                s.wireless, ev, s.route, connectedStep(s, ev),
                s.picture?.failedCode != null, false,
            )
        }
        else -> ConnectionSteps.marks(
            s.wireless, s.evidence, s.route, s.step, phase == Phase.STUCK, false,
        )
    }

    @Synchronized
    fun clearIphoneAfterCancel() {
        // This skips the write when the flag is already clear.
        if (state.iphoneAfterCancel) {
            set(state.copy(iphoneAfterCancel = false))
        }
    }

    @Synchronized
    fun handled(text: String) {
        set(state.copy(handled = text))
    }

    /** A connected session went away; starts a reconnect wait. */
    @Synchronized
    fun lost(restart: Boolean) {
        // This only applies from CONNECTED, so a repeated call while reconnecting does not restart
        // startedAt.
        val s = state
        if (s.phase != Phase.CONNECTED) return
        val now = clock()
        set(
            s.copy(
                phase = Phase.RECONNECTING,
                step = 1,
                startedAt = now,
                stepSince = now,
                note = null,
                waitReason = if (restart) WaitReason.RESTART else WaitReason.LOST,
                waited = false,
                automatic = true,
                picture = null,
                evidence = emptySet(),
                route = ConnectionSteps.Route.ANY,
            )
        )
    }

    @Synchronized
    fun noteIphonePluggedAfterCancel() {
        // A connected session stays connected, and any other phase becomes IDLE. A startedAt of 0
        // means unset and is replaced with now.
        val now = clock()
        set(
            state.copy(
                phase = if (state.phase == Phase.CONNECTED) state.phase else Phase.IDLE,
                startedAt = if (state.startedAt != 0L) state.startedAt else now,
                note = null,
                iphoneAfterCancel = true,
            )
        )
    }

    /**
     * The status is computed before taking the lock, and state is re-read inside it so concurrent
     * writes are not overwritten. DATA is only added, never removed, here.
     */
    fun picture(picture: Picture?) {
        val status = VideoPresentation.pictureStatus(picture)
        synchronized(this) {
            val s = state
            set(
                s.copy(
                    picture = status,
                    evidence = if (status != null && status.dataSeen) s.evidence + ConnectionSteps.Ev.DATA else s.evidence,
                )
            )
        }
    }

    @Synchronized
    fun pictureShown() {
        set(
            state.copy(
                picture = null,
                evidence = state.evidence + ConnectionSteps.Ev.DATA + ConnectionSteps.Ev.PICTURE,
            )
        )
    }

    @Synchronized
    fun set(value: State) {
        state = value
    }

    /** Resets to a fresh state, keeping the video settings and checklist face. */
    @Synchronized
    fun stopped() {
        // The reconnect monitor is disarmed before the reset. The fresh State drops the Wi-Fi card
        // and evidence.
        UsbBtReconnectMonitor.update { copy(armed = false) }
        set(
            State(
                fps = state.fps,
                hevc = state.hevc,
                waitReason = WaitReason.STARTUP,
                stepsExpanded = state.stepsExpanded,
            )
        )
    }

    /**
     * Expanding the checklist hides the Wi-Fi card, and collapsing it keeps the card's current
     * visibility.
     */
    @Synchronized
    fun toggleStepsExpanded() {
        val expanded = state.stepsExpanded
        set(state.copy(stepsExpanded = !expanded, wifiCardShown = state.wifiCardShown && expanded))
    }

    /**
     * Opening the Wi-Fi card collapses the checklist, and closing it leaves the checklist as it
     * was, so the two panels are never both open through these toggles.
     */
    @Synchronized
    fun toggleWifiCard() {
        val shown = state.wifiCardShown
        set(state.copy(stepsExpanded = state.stepsExpanded && shown, wifiCardShown = !shown))
    }
}
