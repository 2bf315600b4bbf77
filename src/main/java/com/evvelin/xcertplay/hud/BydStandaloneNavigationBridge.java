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

}
