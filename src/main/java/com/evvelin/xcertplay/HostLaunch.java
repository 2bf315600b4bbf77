/*
 * Holds process-wide state about the CarPlay host activity: weak references to it, a flag set when
 * a person stops it, and a list shared with other code. connecting reports whether the live
 * activity is still usable. personStopped raises the flag and asks that activity to stop.
 */
package com.evvelin.xcertplay;

import android.util.Log;

import com.evvelin.xcertplay.compat.Api19Kt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

public abstract class HostLaunch {
    public static volatile WeakReference home;
    public static volatile WeakReference live;
    public static volatile boolean userStopped;
    public static final ArrayList afterGone = new ArrayList();

    public static final boolean connecting() {
        CarPlayHostActivity carPlayHostActivity;
        WeakReference weakReference = live;
        // Returns false when no activity is referenced, when it was collected, or when it is
        // finishing, destroyed or already shutting down.
        return (weakReference == null || (carPlayHostActivity = (CarPlayHostActivity) weakReference.get()) == null || carPlayHostActivity.isFinishing() || Api19Kt.isDestroyedCompat(carPlayHostActivity) || carPlayHostActivity.shuttingDown.get()) ? false : true;
    }

    public static final void personStopped(String reason) {
        Objects.requireNonNull(reason, "reason");
        userStopped = true;
        Log.i("xcertplay-boot", "automatic starts held until \u8fde\u63a5: ".concat(reason));
        WeakReference weakReference = live;
        CarPlayHostActivity carPlayHostActivity = weakReference != null ? (CarPlayHostActivity) weakReference.get() : null;
        if (carPlayHostActivity != null) {
            carPlayHostActivity.stopForPerson(reason);
        }
    }
}
