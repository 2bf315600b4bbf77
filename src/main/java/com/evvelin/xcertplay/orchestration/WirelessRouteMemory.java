/*
 * Persists the Bluetooth route of the last successful wireless start, and for the USB dongle also
 * its vendor id, product id, serial and product name. rememberSuccess reads the stored value
 * through remembered, skips writing when nothing changed, and otherwise rewrites every route key.
 * For a dongle it also arms the force claim in the USB Bluetooth settings. remembered rebuilds the
 * value from the same keys and returns null on any gap or error.
 */
package com.evvelin.xcertplay.orchestration;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvelin.xcertplay.usbbt.UsbBtSettings;

import java.util.Objects;

/**
 * Remembers the Bluetooth route, and for a USB dongle its identity, of the last successful
 * wireless start.
 */
public abstract class WirelessRouteMemory {
    /** What started the current wireless attempt. */
    public static volatile RouteTrigger trigger = RouteTrigger.TAP;

    /**
     * Stores the route of a successful start. Returns whether the stored value changed.
     */
    public static boolean rememberSuccess(Context context, WirelessBtRoute route, DongleIdentity dongle) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(route);
        if (route == WirelessBtRoute.USB_DONGLE) {
            // A dongle start that worked arms the force claim.
            try {
                SharedPreferences usbPrefs = UsbBtSettings.prefs(context);
                // This writes only when the flag is not yet armed or a disarm marker is set. With
                // armed true and no marker, nothing is written. Errors are swallowed so the route
                // is still saved.
                if (!usbPrefs.getBoolean("force_claim_armed", false) || usbPrefs.getBoolean("force_claim_disarmed", false)) {
                    usbPrefs.edit().putBoolean("force_claim_armed", true).remove("force_claim_disarmed").commit();
                }
            } catch (Throwable unused) {}
        }
        RememberedRoute previous = remembered(context);
        if (route != WirelessBtRoute.USB_DONGLE) {
            // Only a dongle route keeps an identity, so a car Bluetooth success clears any stored
            // dongle keys and ignores whatever identity was passed in.
            dongle = null;
        }
        // The comparison uses RememberedRoute's equals, and a match means no write and a result of
        // false.
        if (Objects.equals(previous, new RememberedRoute(route, dongle))) {
            return false;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("wireless_route", 0).edit().putString("route", route.name());
        if (dongle != null) {
            editor.putInt("dongle_vid", dongle.vendorId).putInt("dongle_pid", dongle.productId);
            String serial = dongle.serial;
            // Removing the key when the serial is null keeps a previous dongle's serial from being
            // read back with the new vendor and product ids.
            if (serial != null) {
                editor.putString("dongle_serial", serial);
            } else {
                editor.remove("dongle_serial");
            }
            String product = dongle.product;
            if (product != null) {
                editor.putString("dongle_product", product);
            } else {
                editor.remove("dongle_product");
            }
        } else {
            editor.remove("dongle_vid").remove("dongle_pid").remove("dongle_serial").remove("dongle_product");
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a remembered call right after already sees the new route.
        editor.apply();
        return true;
    }

    /** The stored route, or null when none is stored, it is unknown, or reading fails. */
    public static RememberedRoute remembered(Context context) {
        Objects.requireNonNull(context);
        Object result;
        try {
            SharedPreferences prefs = context.getSharedPreferences("wireless_route", 0);
            String name = prefs.getString("route", null);
            if (name == null) {
                return null;
            }
            WirelessBtRoute[] values = WirelessBtRoute.values();
            int length = values.length;
            WirelessBtRoute wirelessBtRoute = null;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                WirelessBtRoute candidate = values[i];
                if (Objects.equals(candidate.name(), name)) {
                    wirelessBtRoute = candidate;
                    break;
                }
                i++;
            }
            // A stored name that matches no constant is treated as nothing stored.
            if (wirelessBtRoute == null) {
                return null;
            }
            DongleIdentity dongle;
            // The identity is rebuilt only when the vendor key exists. A missing product id reads
            // as 0, and a missing serial or product name reads as null.
            if (wirelessBtRoute == WirelessBtRoute.USB_DONGLE && prefs.contains("dongle_vid")) {
                int vendorId = prefs.getInt("dongle_vid", 0);
                int productId = prefs.getInt("dongle_pid", 0);
                String serial = prefs.getString("dongle_serial", null);
                String product = prefs.getString("dongle_product", null);
                dongle = new DongleIdentity(serial, vendorId, productId, product);
            } else {
                dongle = null;
            }
            result = new RememberedRoute(wirelessBtRoute, dongle);
        } catch (Throwable th) {
            result = null;
        }
        return (RememberedRoute) result;
    }
}
