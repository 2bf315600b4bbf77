package com.evvelin.xcertplay

/**
 * The process-wide projection session, used as its own lock. [active] is set while a session runs
 * (its listener sets it), [pictureStream] while its screen stream (type 110) is open, and
 * [stopping] while a stop is under way; [stopWaiters] run once that stop has ended.
 * [controller] is the running session's connection controller.
 */
object CarPlayBackgroundSession {
    @JvmField @Volatile var active: Boolean = false
    @JvmField @Volatile var pictureStream: Boolean = false
    @JvmField @Volatile var stopping: Boolean = false
    @JvmField val stopWaiters: MutableList<() -> Unit> = ArrayList()

    /** The connection controller of the running session (set by the host screen that starts it). */
    @JvmField @Volatile var controller: com.evvelin.xcertplay.orchestration.CarPlayController? = null

    /** The host screen that runs the session, if any (recorded by the session when it starts). */
    @JvmField @Volatile var owner: java.lang.ref.WeakReference<CarPlayHostActivity>? = null

    /** Whether a session is running (or still stopping). */
    fun hasSession(): Boolean = synchronized(this) { active || stopping }

    /** Whether [host] is the screen that runs the session. */
    fun isOwner(host: CarPlayHostActivity?): Boolean = host != null && hasSession() && owner?.get() === host

    /**
     * Stops the session; [then] runs once it has stopped (at once when none runs). The controller
     * is closed on its own thread; the waiters run once it has closed (ChoiceDialogActions 2). The
     * screen that ran it shuts down and finishes.
     */
    fun stop(then: () -> Unit) {
        val running: com.evvelin.xcertplay.orchestration.CarPlayController?
        val host: CarPlayHostActivity?
        synchronized(this) {
            if (stopping) {
                stopWaiters.add(then)
                return
            }
            host = owner?.get()
            active = false
            pictureStream = false
            owner = null
            running = controller
            controller = null
            if (running != null) {
                stopping = true
                stopWaiters.add(then)
            }
        }
        // The screen that ran the session ends with it, so a reconnect it had scheduled starts
        // nothing after the person stopped.
        host?.let { screen -> android.os.Handler(android.os.Looper.getMainLooper()).post { screen.stopForPerson("the session was stopped") } }
        if (running == null) {
            then()
            return
        }
        Thread({
            runCatching { running.close(); running.awaitClosed() }
            android.os.Handler(android.os.Looper.getMainLooper()).post { ChoiceDialogActions(2).invoke() }
        }, "carplay-stop").start()
    }
}
