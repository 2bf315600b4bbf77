/*
 * Bundles what is needed to follow volume changes: the application context, the AudioManager, a
 * callback taking an Integer and a Float, and a KeyVolumeBroadcastReceiver bound to this instance.
 * The registered flag is volatile, so a change made on one thread is visible on others.
 */
package com.evvelin.xcertplay.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.AudioManager;

import com.evvelin.xcertplay.KeyVolumeBroadcastReceiver;

import kotlin.jvm.functions.Function2;

public final class KeyVolumeFollower {
    public final Context app;
    public final AudioManager audio;
    public final Function2<Integer, Float, ?> onGain;
    public final BroadcastReceiver receiver;
    public volatile boolean registered;

    public KeyVolumeFollower(Context context, Function2<Integer, Float, ?> onGain) {
        this.onGain = onGain;
        Context applicationContext = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        this.app = applicationContext == null ? context : applicationContext;
        Object systemService = this.app.getSystemService("audio");
        // audio stays null if the service lookup does not yield an AudioManager, so users of this
        // field must handle null.
        this.audio = systemService instanceof AudioManager ? (AudioManager) systemService : null;
        this.receiver = new KeyVolumeBroadcastReceiver(this);
    }
}
