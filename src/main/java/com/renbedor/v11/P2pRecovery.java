package com.renbedor.v11;

import android.app.Activity;
import android.util.Log;

import com.evvelin.xcertplay.CarPlayHostActivity;
import com.evvelin.xcertplay.ConnectionProgress;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.orchestration.SetupProblem;

/**
 * Offers a Wi-Fi Direct reset once after wireless setup step 2 has stopped retrying.
 */
public final class P2pRecovery {
    /* Per-process: remembers which failed attempt already got the prompt and which one waits for focus. */
    private static long promptedAttempt = -1;
    /**
     * -1 means no attempt. Attempts are identified by ConnectionProgress.State.startedAt.
     */
    private static long pendingAttempt = -1;

    private P2pRecovery() { }

    /** Marks the failed attempt as pending and offers the reset on a focused screen. */
    public static void onWirelessFailure(
            CarPlayHostActivity host, SetupProblem problem, String traceId) {
        // Acts only on traces tagged for Wi-Fi P2P recovery, and never while the host has an
        // AirPlay session.
        if (problem != SetupProblem.WIRELESS_RETRIES_STOPPED || traceId == null ||
                !traceId.contains("[WIFI_P2P_RECOVERY]") ||
                host.activeAirPlaySession != null) return;
        ConnectionProgress.State state = ConnectionProgress.state;
        // An attempt that was already prompted is never offered again. A newer attempt with a
        // different startedAt can be.
        if (!needsReset(state) || state.startedAt == promptedAttempt) return;
        pendingAttempt = state.startedAt;
        DiPlayActivity resumed = DiPlayActivity.resumedScreen == null
                ? null : DiPlayActivity.resumedScreen.get();
        /* Prefer the focused home screen; otherwise try the host. */
        if (resumed != null && resumed.hasWindowFocus())
            onWindowFocus(resumed, true);
        else onWindowFocus(host, host.hasWindowFocus());
    }

    /** Lifecycle entry point. It shows the pending prompt once an activity has focus. */
    public static void onWindowFocus(Activity activity, boolean focused) {
        if (pendingAttempt < 0 || !focused || activity.isFinishing()) return;
        /* The latest snapshot must still be the same wireless-only step-2 failure. */
        ConnectionProgress.State state = ConnectionProgress.state;
        // Progress has moved on, so the pending prompt is dropped rather than shown late.
        if (!needsReset(state) || state.startedAt != pendingAttempt) {
            pendingAttempt = -1;
            return;
        }
        // Returns with the attempt still pending, so a later focus can still show it.
        if (activity instanceof CarPlayHostActivity &&
                (((CarPlayHostActivity) activity).activeAirPlaySession != null ||
                        ((CarPlayHostActivity) activity).shuttingDown.get())) return;
        /* Consume the attempt before showing, so it is offered only once. */
        promptedAttempt = pendingAttempt;
        pendingAttempt = -1;
        Log.i("xcertplay-wifi", "Offering a confirmed Wi-Fi Direct reset after step 2 stopped");
        // Anything that is not a DiPlayActivity is cast to the host type, so only these two types
        // may arrive here.
        if (activity instanceof DiPlayActivity)
            ((DiPlayActivity) activity).confirmWirelessReset();
        else ((CarPlayHostActivity) activity).showDiPlayHome("wireless-recovery", false);
    }

    /** Wireless step 2 stuck with the retry-stop error. */
    private static boolean needsReset(ConnectionProgress.State state) {
        // All four must hold: wireless, stuck, step 2 and the retry-stop code.
        return state.wireless && state.phase == ConnectionProgress.Phase.STUCK &&
                state.step == 2 && "WL-RETRY-STOP".equals(state.errorCode);
    }
}
