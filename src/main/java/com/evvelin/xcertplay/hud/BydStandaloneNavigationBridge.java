package com.evvelin.xcertplay.hud;

import android.content.Context;

/** Shared state of the standalone HUD navigation output. */
public final class BydStandaloneNavigationBridge {
    public static final BydStandaloneNavigationBridge INSTANCE = new BydStandaloneNavigationBridge();

    public static final Object lock = new Object();

    public static Context context;

    public static BydStandaloneHudOutput output;

    /**
     * These static fields are not volatile, so cross-thread visibility relies on holding lock.
     */
    public static boolean started;

    public static final BydHudRouteState route = new BydHudRouteState();

    /**
     * One tick of the standalone HUD output (every 500 ms once started): the HUD shows the route's
     * current maneuver, or is cleared while there is none.
     */
    public static void tick() {
        synchronized (lock) {
            BydStandaloneHudOutput out = output;
            if (out == null) return;
            BydAppleManeuver maneuver = route.currentApple();
            if (maneuver == null) out.session.clear();
            else out.session.show(maneuver);
        }
    }
}
