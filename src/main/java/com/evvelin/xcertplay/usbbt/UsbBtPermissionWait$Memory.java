package com.evvelin.xcertplay.usbbt;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the permission wait state in shared preferences. */
public final class UsbBtPermissionWait$Memory {
    public final SharedPreferences prefs;

    public UsbBtPermissionWait$Memory(final Context context) {
        super();
        final Context applicationContext = context.getApplicationContext();
        // The application context is preferred, with the given context used when it is null, and
        // mode 0 is private.
        this.prefs = (applicationContext != null ? applicationContext : context).getSharedPreferences("renbedor_usb_bt_permission", 0);
    }
}
