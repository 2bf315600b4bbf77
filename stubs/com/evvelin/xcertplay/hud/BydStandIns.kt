// Stand-ins for the car's own (BYD) services: the HUD and instrument-cluster navigation outputs
// and the factory-test navigation output. A BYD head unit binds these system services; this host
// has none, so nothing is bound and each output sends nothing.
package com.evvelin.xcertplay.hud

import android.content.Context

/** The HUD navigation output (BYD's HUD service). */
object BydHudBridge {
    @JvmField val lock = Any()
    @JvmField var context: Context? = null
    @JvmField var senderStarted = false
    @JvmField var bound = false
    @JvmField var binder: Any? = null
    @JvmField var binding = false
    @JvmField val route = BydHudRouteState()

    /** Binds the HUD service; there is none here. Called with [lock] held. */
    @JvmStatic fun bindLocked() { bound = false }

    /** Sends the current guidance to the HUD; nothing is bound here. Called with [lock] held. */
    @JvmStatic fun sendCurrentLocked() {}

    /** Clears what the HUD shows; nothing is bound here. Called with [lock] held. */
    @JvmStatic fun clearHudLocked() {}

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
    @JvmField val route = BydHudRouteState()
    @JvmField var lastSent: Any? = null
    @JvmField var ticksSinceSend = 0

    @JvmStatic fun tick() { factory?.send() }

    /** Ends the guidance shown on the cluster; nothing is bound here. Called with [lock] held. */
    @JvmStatic fun sendEndLocked() { lastSent = null }

    /** Sends the current guidance to the cluster ([force]: even if unchanged); nothing is bound here. */
    @JvmStatic fun sendCurrentLocked(force: Boolean) { ticksSinceSend = 0 }
}

/** The factory-test navigation output (used by the ".hudtest" build). */
class BydFactoryNavigationOutput(context: Context) {
    private val appContext = context.applicationContext ?: context

    fun send() {}
}

/** The pause of the car's (BYD) own cluster map while CarPlay's map shows: its shell and state. */
object BydClusterMapPause {
    @JvmField val shell = BydAdbShell("DiPlay-BYD-ClusterMap")
    @JvmField var tickerStarted = false
    @JvmField var clusterMapShown = false
}

/** Which navigation output of the car (BYD) is used; the standalone HUD one is never here. */
object BydNavigationOutputs {
    @JvmField var useStandalone = false
}
