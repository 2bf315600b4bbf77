// Stand-ins for the car's own (BYD) services: the HUD and instrument-cluster navigation outputs,
// the factory-test navigation output and the shell through which the cluster's navi mode is read
// (`service call autoservice ...`). A BYD head unit binds these system services; this host has
// none, so each output reports itself unavailable and does nothing, and the shell answers nothing.
package com.evvelin.xcertplay.hud

import android.content.Context

/** The HUD navigation output (BYD's HUD service). */
object BydHudBridge {
    @JvmField val lock = Any()
    @JvmField var context: Context? = null
    @JvmField var senderStarted = false
    @JvmField var bound = false

    /** Binds the HUD service; there is none here. Called with [lock] held. */
    @JvmStatic fun bindLocked() { bound = false }

    /** Sends the current guidance to the HUD; nothing is bound here. */
    @JvmStatic fun tick() {}
}

/** The instrument-cluster navigation output (BYD's amap service). */
object BydClusterBridge {
    @JvmField val lock = Any()
    @JvmField var context: Context? = null
    @JvmField var available = false
    @JvmField var factory: BydFactoryNavigationOutput? = null
    @JvmField var senderStarted = false

    @JvmStatic fun tick() { factory?.send() }
}

/** The standalone HUD output, present on some BYD models only. */
class BydStandaloneHudOutput(context: Context) {
    private val appContext = context.applicationContext ?: context

    fun send() {}

    companion object {
        /** Whether the car has the standalone HUD service; never here. */
        @JvmStatic fun available(context: Context): Boolean = false
    }
}

/** The factory-test navigation output (used by the ".hudtest" build). */
class BydFactoryNavigationOutput(context: Context) {
    private val appContext = context.applicationContext ?: context

    fun send() {}
}

/** Pauses the cluster map; its [shell] runs the car's service calls. */
object BydClusterMapPause {
    /** The car's shell (reached through the local ADB on a BYD head unit). */
    object Shell {
        /** Runs [command] and returns its output; there is no car service here, so null. */
        fun run(context: Context, command: String): String? = null
    }

    @JvmField val shell = Shell
}
