/*
 * Filters incoming media-button broadcasts, extracts the key event and hands it to
 * CarPlayMediaKeys, aborting an ordered broadcast when that handler reports the key as consumed.
 */
package com.evvelin.xcertplay;

import java.util.Objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.evvelin.xcertplay.compat.RealApi;


/** Manifest receiver for media-button broadcasts. On API 34+ only broadcasts sent from a system uid
 * (below 10000) are handled. A consumed key aborts an ordered broadcast. */
public final class WheelMediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Objects.requireNonNull(context, "context");
        if (!Objects.equals(intent != null ? intent.getAction() : null, "android.intent.action.MEDIA_BUTTON")) {
            return;
        }
        int i = RealApi.SDK_INT;
        // Stays -1 when the sender uid is unknown or cannot be read, and -1 passes the uid check
        // below, so a sender that cannot be identified is still handled.
        int senderUid = -1;
        if (i >= 34) {
            try {
                senderUid = getSentFromUid();
            } catch (Throwable th) {
            }
        }
        if (RealApi.SDK_INT >= 34 && senderUid >= 10000) {
            return;
        }
        KeyEvent keyEvent;
        try {
            // A missing extra, or any failure reading it, counts as no event and the broadcast is
            // ignored.
            keyEvent = (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
        } catch (Throwable th2) {
            keyEvent = null;
        }
        if (keyEvent == null) {
            return;
        }
        CarPlayMediaKeys carPlayMediaKeys = CarPlayMediaKeys.INSTANCE;
        // The source is MEDIA_BUTTON_RECEIVER only below API 21 with legacyReceiverOn set;
        // otherwise it is BROADCAST.
        if (carPlayMediaKeys.onMediaButtonBroadcast(context, keyEvent, (RealApi.SDK_INT >= 21 || !CarPlayMediaKeys.legacyReceiverOn) ? WheelKeySource.BROADCAST : WheelKeySource.MEDIA_BUTTON_RECEIVER) && isOrderedBroadcast()) {
            try {
                abortBroadcast();
            } catch (Throwable th3) {
            }
        }
    }
}
