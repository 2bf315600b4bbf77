package com.evvelin.xcertplay;

import java.util.Objects;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evvelin.xcertplay.usbbt.UsbBtSession;


/**
 * Installs the USB-BT pairing prompt when the app process starts.
 *
 * A ContentProvider is created at process start, before any activity, so the prompt's activity
 * lifecycle callbacks and the session's pairing hooks are in place before the first activity runs.
 */
public final class UsbBtPairingPromptInstaller extends ContentProvider {

    /**
     * Always returns true. The hooks are installed only when the application context is an
     * Application.
     */
    @Override
    public final boolean onCreate() {
        Context context = getContext();
        Application application = null;
        Context applicationContext = context != null ? context.getApplicationContext() : null;
        if (applicationContext instanceof Application) {
            application = (Application) applicationContext;
        }
        if (application != null) {
            UsbBtPairingPrompt prompt = UsbBtPairingPrompt.INSTANCE;
            Application current = UsbBtPairingPrompt.app;
            // The same instance seen again registers nothing, so a repeated onCreate never adds a
            // second callback.
            if (current != application) {
                // Swap the registered callback if a different Application instance appears, instead
                // of leaving the first instance's callback permanently installed.
                if (current != null) {
                    current.unregisterActivityLifecycleCallbacks(prompt);
                }
                UsbBtPairingPrompt.app = application;
                application.registerActivityLifecycleCallbacks(prompt);
                // Hook the session's pairing prompt start and end callbacks.
                UsbBtSession session = UsbBtSession.INSTANCE;
                // Both session hooks are replaced only together with the callback registration
                // above.
                UsbBtSession.pairingPrompt = new WifiModeFunction(1);
                UsbBtSession.pairingPromptEnded = new WifiModeFunction(2);
            }
        }
        return true;
    }

    /**
     * The provider serves no data. Every operation checks only uri and returns null or 0.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Objects.requireNonNull(uri, "uri");
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        Objects.requireNonNull(uri, "uri");
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Objects.requireNonNull(uri, "uri");
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        Objects.requireNonNull(uri, "uri");
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Objects.requireNonNull(uri, "uri");
        return 0;
    }
}
