package com.evvelin.xcertplay.media;

import android.content.Context;
import android.media.AudioManager;

import com.evvelin.xcertplay.IphonePairing$receiver$1;
import com.evvelin.xcertplay.usbbt.UsbBtHost$$ExternalSyntheticLambda6;

public final class KeyVolumeFollower {
    public final Context app;
    public final AudioManager audio;
    public final UsbBtHost$$ExternalSyntheticLambda6 onGain;
    public final IphonePairing$receiver$1 receiver;
    /**
     * Volatile, so a write is seen by other threads without locking.
     */
    public volatile boolean registered;

    public KeyVolumeFollower(Context context, UsbBtHost$$ExternalSyntheticLambda6 onGain) {
        this.onGain = onGain;
        Context applicationContext = context.getApplicationContext();
        // Falls back to the given context when there is no application context.
        this.app = applicationContext == null ? context : applicationContext;
        Object systemService = this.app.getSystemService("audio");
        // Null when the service is missing or not an AudioManager, so users must check it.
        this.audio = systemService instanceof AudioManager ? (AudioManager) systemService : null;
        this.receiver = new IphonePairing$receiver$1(2, this);
    }
}
