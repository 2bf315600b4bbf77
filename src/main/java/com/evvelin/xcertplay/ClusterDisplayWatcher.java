/*
 * Forwards display add, change and remove events to onChange as an event name and a display id,
 * always through the main-thread handler. start registers with the DisplayManager and stop
 * unregisters it; both do nothing to the listener if the service is missing.
 */
package com.evvelin.xcertplay;

import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;

import com.evvelin.xcertplay.compat.Api19Kt;

/**
 * Watches displays being added, changed and removed, and reports each event on the main thread.
 * Changes of the default display are not reported.
 */
public final class ClusterDisplayWatcher implements DisplayManager.DisplayListener {
    public final MediaKeyCallback onChange;
    public final DisplayManager manager;
    public final Handler handler;

    public ClusterDisplayWatcher(CarPlayHostActivity activity, MediaKeyCallback onChange) {
        this.onChange = onChange;
        this.manager = (DisplayManager) Api19Kt.systemService(activity, DisplayManager.class);
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDisplayAdded(int displayId) {
        // Registration already delivers on this handler; posting again defers onChange to a later
        // message, which stop can still cancel.
        this.handler.post(() -> onChange.invoke("added", displayId));
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // changes of the default display are ignored
        if (displayId != android.view.Display.DEFAULT_DISPLAY) {
            this.handler.post(() -> onChange.invoke("changed", displayId));
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        this.handler.post(() -> onChange.invoke("removed", displayId));
    }

    public void start() {
        if (this.manager == null) {
            return;
        }
        this.manager.registerDisplayListener(this, this.handler);
    }

    public void stop() {
        if (this.manager != null) {
            this.manager.unregisterDisplayListener(this);
        }
        // Clearing the queue drops events that were posted but not yet run, so onChange is not
        // called after stop.
        this.handler.removeCallbacksAndMessages(null);
    }
}
