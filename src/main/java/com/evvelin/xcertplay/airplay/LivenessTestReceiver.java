package com.evvelin.xcertplay.airplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Test hook: ignores the iPhone's heartbeat for the broadcast's pauseMs extra (default 0,
 * clamped to 0..30000 ms) so the dead-peer path can be exercised.
 */
public final class LivenessTestReceiver extends BroadcastReceiver {
    public LivenessTestReceiver() { super(); }

    @Override public final void onReceive(Context context, Intent intent) {
        // A missing extra means 0. Values below 0 become 0, and values above 30000 become 30000.
        int pause = Math.max(0, Math.min(intent.getIntExtra("pauseMs", 0), 30_000));
        // A pause of 0 ends any earlier pause at once. The value is static, so it affects every
        // PeerHeartbeat.
        PeerHeartbeat.testSilenceUntilMs = SystemClock.elapsedRealtime() + pause;
        Log.i("xcertplay-usb", "liveness test: ignoring the iPhone's heartbeat for " + pause + " ms");
    }
}
