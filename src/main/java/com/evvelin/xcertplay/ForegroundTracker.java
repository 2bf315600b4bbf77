/*
 * Counts started activities and derives whether the app has gone to the background, all under the
 * SunTimes.INSTANCE lock. A stop that brings the count to zero marks the app as in background,
 * unless the activity is only changing configuration or ownPageOpen is set. A later resume of any
 * activity other than SystemPageActivity clears both flags, and a DiPlayActivity resume records in
 * homeReopen whether it came back from background. The remaining hooks only check their arguments
 * for null.
 */
package com.evvelin.xcertplay;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Objects;

/**
 * Process-wide activity lifecycle bookkeeping. It maintains {@link SunTimes}'s
 * {@code started}/{@code inBackground}/{@code homeReopen}/{@code ownPageOpen} state from the
 * activity lifecycle alone.
 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Objects.requireNonNull(activity, "activity");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Objects.requireNonNull(activity, "activity");
        SunTimes sunTimes = SunTimes.INSTANCE;
        synchronized (sunTimes) {
            SunTimes.started++;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Objects.requireNonNull(activity, "activity");
        SunTimes sunTimes = SunTimes.INSTANCE;
        boolean isMain = activity instanceof DiPlayActivity;
        boolean isSystem = activity instanceof SystemPageActivity;
        synchronized (sunTimes) {
            // A SystemPageActivity resume leaves every flag as it is, so ownPageOpen and
            // inBackground survive it.
            if (isSystem) return;
            if (isMain) {
                // coming back to the main activity from background counts as a reopen
                SunTimes.homeReopen = SunTimes.inBackground;
            }
            SunTimes.inBackground = false;
            SunTimes.ownPageOpen = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Objects.requireNonNull(activity, "activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Objects.requireNonNull(activity, "activity");
        SunTimes sunTimes = SunTimes.INSTANCE;
        boolean changing = activity.isChangingConfigurations();
        synchronized (sunTimes) {
            // never below zero
            SunTimes.started = Math.max(0, SunTimes.started - 1);
            // With two activities started, the first stop leaves 1 and returns. The second leaves
            // 0 and, unless configuration is changing or ownPageOpen is set, sets inBackground and
            // clears leftOnPurpose.
            if (SunTimes.started > 0 || changing || SunTimes.ownPageOpen) return;
            SunTimes.inBackground = true;
            SunTimes.leftOnPurpose = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Objects.requireNonNull(activity, "activity");
        Objects.requireNonNull(bundle, "outState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Objects.requireNonNull(activity, "activity");
    }
}
