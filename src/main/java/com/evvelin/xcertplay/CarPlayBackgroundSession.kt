package com.evvelin.xcertplay

/**
 * The process-wide projection session, used as its own lock. [active] is set while a session runs
 * (its listener sets it), [pictureStream] while its screen stream (type 110) is open, and
 * [stopping] while a stop is under way; [stopWaiters] run once that stop has ended.
 * The session itself (the connection controller) comes with the connection stack: until then no
 * session exists, so [hasSession] is false and a [stop] ends at once.
 */
object CarPlayBackgroundSession {
    @JvmField @Volatile var active: Boolean = false
    @JvmField @Volatile var pictureStream: Boolean = false
    @JvmField @Volatile var stopping: Boolean = false
    @JvmField val stopWaiters: MutableList<() -> Unit> = ArrayList()

    /** The host screen that runs the session, if any (recorded by the session when it starts). */
    @JvmField @Volatile var owner: java.lang.ref.WeakReference<CarPlayHostActivity>? = null

    /** Whether a session is running (or still stopping). */
    fun hasSession(): Boolean = synchronized(this) { active || stopping }

    /** Whether [host] is the screen that runs the session. */
    fun isOwner(host: CarPlayHostActivity?): Boolean = host != null && hasSession() && owner?.get() === host

    /** Stops the session; [then] runs once it has stopped (at once when none runs). */
    fun stop(then: () -> Unit) {
        synchronized(this) {
            if (stopping) {
                stopWaiters.add(then)
                return
            }
            active = false
            pictureStream = false
            owner = null
        }
        then()
    }
}
