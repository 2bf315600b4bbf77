/*
 * Writes microphone and Opus test settings from broadcast intent extras into the
 * free_auto_mic_test preferences, which MicrophoneTuning.read parses again. Each extra is
 * validated or clamped before it is stored. Absent extras leave earlier values unchanged unless
 * reset is set. The commit is synchronous, and the logged summary is built by reading the settings
 * back.
 */
package com.evvelin.xcertplay.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import kotlin.ranges.RangesKt;

public final class MicrophoneTestReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        SharedPreferences.Editor editor = context.getSharedPreferences("free_auto_mic_test", 0).edit();
        // The editor applies clear before any puts at commit time, so extras sent together with
        // reset are still stored.
        if (intent.getBooleanExtra("reset", false)) {
            editor.clear();
        }
        String source = intent.getStringExtra("source");
        if (source != null) {
            if (!source.equals("auto")) {
                // A source name that is neither "auto" nor a SOURCES key is stored as "auto".
                if (!((Map) MicrophoneTuning.SOURCES).containsKey(source)) {
                    source = null;
                }
            }
            editor.putString("source", source == null ? "auto" : source);
        }
        if (intent.hasExtra("maxGainDb")) {
            // The int extra is clamped to 0..30 and stored as a float, because read uses getFloat;
            // for example 45 is stored as 30.0.
            editor.putFloat("max_gain_db", RangesKt.coerceIn(intent.getIntExtra("maxGainDb", 20), 0, 30));
        }
        if (intent.hasExtra("complexity")) {
            editor.putInt("complexity", RangesKt.coerceIn(intent.getIntExtra("complexity", 5), 0, 10));
        }
        String opusMode = intent.getStringExtra("opusMode");
        if (opusMode != null) {
            // An unknown Opus mode name is ignored, so the previously stored mode stays in place.
            if (((Map) MicrophoneTuning.MODES).containsKey(opusMode)) {
                editor.putString("opus_mode", opusMode);
            }
        }
        if (intent.hasExtra("bitrate")) {
            // The bitrate is stored unclamped; read treats 0 as automatic and clamps any other
            // value to 16000..128000.
            editor.putInt("bitrate", intent.getIntExtra("bitrate", 0));
        }
        String callMode = intent.getStringExtra("callMode");
        // As with opusMode, an unknown call mode leaves the stored value unchanged.
        if (callMode != null && MicrophoneTuning.CALL_MODES.contains(callMode)) {
            editor.putString("call_mode", callMode);
        }
        if (intent.hasExtra("softwareOpusDecoder")) {
            editor.putBoolean("software_opus_decoder", intent.getBooleanExtra("softwareOpusDecoder", false));
        }
        // commit writes synchronously, so the read below already sees the new values.
        editor.commit();
        Log.i("xcertplay-usb", "audio test settings " + MicrophoneTuning.read(context).summary() + " (from the next call)");
    }
}
