/*
 * Keeps the WiFi radio and CPU awake while a set of open holds is non-empty and releases them when
 * the last hold closes, everything is force-closed, or a delayed screen-off task is due. acquire,
 * releaseAll, screenOff and Hold.release all synchronize on the shared lock object and change the
 * holds set. They then call takeLocks to create any lock or receiver that is missing, or dropLocks
 * to release them. The lock and receiver references are static fields, so each caller shares one
 * WiFi lock, one wake lock and one receiver.
 */
package com.evvelin.xcertplay.network;

import android.os.Handler;
import android.util.Log;

import com.evvelin.xcertplay.RadioKeepAliveReceiver;
import com.evvelin.xcertplay.CarPlayVideo$$ExternalSyntheticLambda1;
import com.evvelin.xcertplay.SessionLogFile$$ExternalSyntheticLambda1;
import com.evvelin.xcertplay.compat.RealApi;

import java.util.List;

import java.util.Objects;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;

/**
 * Keeps the WiFi radio and the CPU awake while CarPlay connections are open. Each connection
 * holds a [WirelessRadioKeepAlive.Hold]; the locks are dropped when the last hold is released,
 * when [releaseAll] is called, or once the screen has stayed off for 10 minutes with holds
 * still open. A receiver watches the release broadcasts plus SCREEN_ON / USER_PRESENT.
 * The WakeLock carries a 10-minute timeout as a safety net.
 */
public final class WirelessRadioKeepAlive {

    public static final WirelessRadioKeepAlive INSTANCE = new WirelessRadioKeepAlive();

    /**
     * These actions, plus SCREEN_ON and USER_PRESENT, make up the filter the receiver is
     * registered with in takeLocks.
     */
    public static final List<String> RELEASE_ACTIONS = ArraysKt.asList(new String[]{"android.intent.action.SCREEN_OFF", "android.intent.action.ACTION_SHUTDOWN", "android.intent.action.ACC_OFF", "android.intent.action.ACTION_ACC_OFF", "com.android.intent.action.ACC_OFF", "android.intent.action.ACTION_SHUTDOWN_IPO"});

    /**
     * Monitor guarding the holds set; every method in this file that reads or changes holds does
     * so inside synchronized (lock).
     */
    public static final java.lang.Object lock = new java.lang.Object();

    /**
     * Hold does not override equals, so entries are compared by identity: two acquires with the
     * same owner give two separate entries, and each must be released.
     */
    public static final java.util.LinkedHashSet holds = new java.util.LinkedHashSet();

    /**
     * The Handler is created on first getValue(), not when the class loads.
     */
    public static final Lazy lazyHandler;

    /**
     * Posted with a 600000 ms delay by screenOff and cancelled by acquire and dropLocks.
     */
    public static final CarPlayVideo$$ExternalSyntheticLambda1 screenOffTooLong;

    public static android.os.PowerManager.WakeLock wakeLock;

    public static android.net.wifi.WifiManager.WifiLock wifiLock;

    public static RadioKeepAliveReceiver receiver;

    /**
     * Kept so dropLocks can unregister the receiver with the same context it was registered on.
     */
    public static android.content.Context appContext;

    static {
        lazyHandler = LazyKt.lazy(new SessionLogFile$$ExternalSyntheticLambda1(25));
        screenOffTooLong = new CarPlayVideo$$ExternalSyntheticLambda1(17, false);
    }

    /**
     * Opens a hold for one CarPlay connection named [owner] and takes the locks (again, if the
     * system let the timed wake lock lapse). A pending screen-off release is cancelled, because a
     * new connection came up.
     */
    public static Hold acquire(android.content.Context context, String owner) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(owner);
        synchronized (lock) {
            Hold hold = new Hold(owner);
            holds.add(hold);
            ((Handler) lazyHandler.getValue()).removeCallbacks(screenOffTooLong);
            // Uses the application context when there is one, so the stored appContext and the
            // receiver registration are not tied to the caller's context.
            android.content.Context app = context.getApplicationContext();
            INSTANCE.takeLocks(app != null ? app : context);
            return hold;
        }
    }

    /** Force-closes every open hold and drops the locks. */
    public static void releaseAll(String why) {
        Objects.requireNonNull(why);
        synchronized (lock) {
            // Marking each hold released makes a later Hold.release on it return early instead of
            // removing it again or dropping locks a second time.
            for (Object hold : holds) {
                ((WirelessRadioKeepAlive.Hold) hold).released = true;
            }
            holds.clear();
            dropLocks(why, false);
        }
    }

    /** Drops the locks now if no hold is open; otherwise only after the screen stays off 10 minutes. */
    public static void screenOff(String why) {
        Objects.requireNonNull(why);
        synchronized (lock) {
            if (!holds.isEmpty()) {
                Log.i("RenbeDor-WifiKeep", "radio keep-alive kept (" + why + "): " + holds.size()
                        + " CarPlay connection(s) still up; released if the screen stays off 10 min");
                final Handler handler = (Handler) lazyHandler.getValue();
                // Removing first means a second screen-off restarts the 10-minute wait instead of
                // adding a second pending task: with two holds open, each call logs "2 CarPlay
                // connection(s)" and reschedules one run 600000 ms ahead.
                handler.removeCallbacks(screenOffTooLong);
                handler.postDelayed(screenOffTooLong, 600000L);
                return;
            }
            dropLocks(why, false);
        }
    }

    public final void takeLocks(android.content.Context appContext) {
        WirelessRadioKeepAlive.appContext = appContext;
        // A lock that exists but is no longer held is replaced, so repeated calls only create what
        // is missing.
        if (!((wifiLock) != null && (wifiLock.isHeld()))) {
            try {
                final java.lang.Object wm = appContext.getSystemService("wifi");
                final android.net.wifi.WifiManager it = ((wm instanceof android.net.wifi.WifiManager) ? (android.net.wifi.WifiManager) wm : null);
                if (it != null) {
                    // Uses the high-performance WiFi mode when RealApi.SDK_INT is 12 or more, and
                    // full mode otherwise.
                    final int mode = ((RealApi.SDK_INT) >= 12) ? android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF : android.net.wifi.WifiManager.WIFI_MODE_FULL;
                    final android.net.wifi.WifiManager.WifiLock created = it.createWifiLock(mode, "renbedor-carplay-wifi");
                    // With reference counting off, one release() frees the lock however many times
                    // it was acquired.
                    created.setReferenceCounted(false);
                    created.acquire();
                    wifiLock = created;
                }
            } catch (java.lang.Throwable t) {
                android.util.Log.w("RenbeDor-WifiKeep", ("WifiLock not held: " + (t.getClass().getSimpleName())));
            }
        }
        if (!((wakeLock) != null && (wakeLock.isHeld()))) {
            try {
                final java.lang.Object pm = appContext.getSystemService("power");
                final android.os.PowerManager it = ((pm instanceof android.os.PowerManager) ? (android.os.PowerManager) pm : null);
                if (it != null) {
                    // Level 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running with
                    // the screen off.
                    final android.os.PowerManager.WakeLock created = it.newWakeLock(1, "renbedor:carplay");
                    created.setReferenceCounted(false);
                    // The timed acquire lets the system release the lock after 10 minutes; isHeld
                    // then reads false, so the next takeLocks makes a new one.
                    created.acquire(600000L);
                    wakeLock = created;
                }
            } catch (java.lang.Throwable t) {
                android.util.Log.w("RenbeDor-WifiKeep", ("WakeLock not held: " + (t.getClass().getSimpleName())));
            }
        }
        // Registered once and kept until dropLocks runs with keepReceiver false.
        if (receiver == null) {
            try {
                final RadioKeepAliveReceiver rx = new RadioKeepAliveReceiver(this);
                final android.content.IntentFilter filter = new android.content.IntentFilter();
                for (java.lang.String action : RELEASE_ACTIONS) {
                    filter.addAction(action);
                }
                filter.addAction("android.intent.action.SCREEN_ON");
                filter.addAction("android.intent.action.USER_PRESENT");
                appContext.registerReceiver(rx, filter);
                receiver = rx;
            } catch (java.lang.Throwable t) {
                android.util.Log.w("RenbeDor-WifiKeep", ("release broadcasts not watched: " + (t.getClass().getSimpleName())));
            }
        }
        final boolean wifiHeld = (wifiLock != null) && (wifiLock.isHeld());
        final boolean wakeHeld = (wakeLock != null) && (wakeLock.isHeld());
        android.util.Log.i("RenbeDor-WifiKeep", ((((((("radio keep-alive on (wifi=" + wifiHeld) + " wake=") + wakeHeld) + " timeout=") + 10) + " min, connections=") + (holds.size())) + ")");
    }

    public static void dropLocks(java.lang.String why, boolean keepReceiver) {
        // With keepReceiver set, the screen-off timer and the broadcast receiver stay in place.
        if (!keepReceiver) {
            ((Handler) lazyHandler.getValue()).removeCallbacks(screenOffTooLong);
        }
        // Read before anything is released, so the "off" message is logged only when a lock was
        // actually held.
        final boolean wasHeld = ((((wifiLock) != null) && (wifiLock.isHeld())) || ((wakeLock) != null) && (wakeLock.isHeld()));
        try {
            if (((wifiLock) != null) && (wifiLock.isHeld())) {
                if (wifiLock != null) {
                    wifiLock.release();
                }
            }
        } catch (java.lang.Throwable ignored) {
        }
        // Cleared even when release threw, so the next takeLocks always creates a new lock.
        wifiLock = null;
        try {
            if (((wakeLock) != null) && (wakeLock.isHeld())) {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        } catch (java.lang.Throwable ignored) {
        }
        wakeLock = null;
        if (!keepReceiver) {
            if (receiver != null) {
                try {
                    // appContext is null only if takeLocks has never run.
                    if (appContext != null) {
                        appContext.unregisterReceiver(receiver);
                    }
                } catch (java.lang.Throwable ignored) {
                }
            }
            receiver = null;
        }
        if (wasHeld) {
            android.util.Log.i("RenbeDor-WifiKeep", ("radio keep-alive off: " + why));
        }
    }

    /**
     * Handle for one connection, returned by acquire; its release() is the normal way to close it.
     */
    public static final class Hold {
        public final java.lang.String owner;

        /**
         * Volatile so a thread that does not hold the lock still sees the flag set by releaseAll
         * or release.
         */
        public volatile boolean released;

        public Hold(java.lang.String s) { this.owner = s; }

        /**
         * Safe to call more than once. With two holds open, the first release leaves one entry and
         * keeps the locks; the second empties the set and drops everything.
         */
        public final void release() {
            synchronized (WirelessRadioKeepAlive.lock) {
                if (released) {
                    return;
                }
                released = true;
                WirelessRadioKeepAlive.holds.remove(this);
                if (WirelessRadioKeepAlive.holds.isEmpty()) {
                    WirelessRadioKeepAlive.dropLocks(("last connection released (" + (owner)) + ")", false);
                }
            }
        }
    }
}
