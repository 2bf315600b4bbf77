package com.evvelin.xcertplay.orchestration;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvelin.xcertplay.DiPlayActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import java.util.Objects;
import kotlin.collections.ArraysKt;

/**
 * What this phone last established a wireless car link over.
 */
public abstract class WirelessLinkMemory {
    public static volatile Link current;
    /**
     * Volatile, so a value written on one thread is seen by readers on any other.
     */
    public static volatile WirelessHotspotMode overrideForThisConnection;
    /** The order in which hotspot modes are tried. */
    public static final List<WirelessHotspotMode> SWITCH_ORDER = ArraysKt.asList(new WirelessHotspotMode[]{WirelessHotspotMode.LOCAL_ONLY_HOTSPOT, WirelessHotspotMode.WIFI_P2P, WirelessHotspotMode.MANUAL});
    /**
     * A set of this kind ignores duplicate adds and can be iterated while others add or remove.
     */
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet<>();

    /** The mode stored under "last_up", or null when none is stored or the name is unknown. */
    public static WirelessHotspotMode lastUp(DiPlayActivity activity) {
        SharedPreferences prefs = prefs(activity);
        if (prefs != null) {
            String name = prefs.getString("last_up", null);
            if (name != null) {
                // The name must match exactly, including case. Anything else falls through to
                // null.
                for (WirelessHotspotMode wirelessHotspotMode : WirelessHotspotMode.values()) {
                    if (Objects.equals(wirelessHotspotMode.name(), name)) {
                        return wirelessHotspotMode;
                    }
                }
            }
        }
        return null;
    }

    /** The link memory preferences, or null if they cannot be opened. */
    public static SharedPreferences prefs(Context context) {
        // Falls back to the given context when it has no application context. Any throwable gives
        // null, so callers must handle null.
        try {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) applicationContext = context;
            return applicationContext.getSharedPreferences("free_auto_wireless_link", Context.MODE_PRIVATE);
        } catch (Throwable th) {
            return null;
        }
    }

    /** The wireless link a connection is running over: its mode and the network's name. */
    public static final class Link {
        public final WirelessHotspotMode mode;
        public final String ssid;

        public Link(WirelessHotspotMode mode, String ssid) {
            this.mode = mode;
            this.ssid = ssid;
        }
    }
}
