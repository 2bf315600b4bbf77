/*
 * Suppresses activity transition animations: enter clears the window animation style and pending
 * transition of the page being shown, leave clears the pending transition, and open starts a page
 * with the no-animation flag and then calls leave on the source.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public final class QuietPages {
    public static void enter(Activity activity) {
        activity.getWindow().setWindowAnimations(0);
        activity.overridePendingTransition(0, 0);
        // On API 34 and later the open and close transition overrides are also zeroed; a
        // LinkageError from Api34 is swallowed so the basic suppression above still applies.
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                Api34.enter(activity);
            } catch (LinkageError e) {
                // Transition override not available on this build.
            }
        }
    }

    public static void leave(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }

    public static void open(Activity source, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        source.startActivity(intent);
        leave(source);
    }

    static final class Api34 {
        static void enter(Activity activity) {
            activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0);
            activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
        }
    }
}
