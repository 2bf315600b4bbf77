/*
 * Remembers a fallback width,height,fps tuple per owner key and preflight profile, but only after
 * two decoder rejections. candidate opens an attempt for a playback state and returns the stored
 * fallback only once the rejection count has reached two. recovering counts rejections, or clears
 * the memory if the profile has drifted from the preflight. stable runs once the session picture
 * is stable: it forgets everything if the preflight profile worked, or stores the current profile
 * as the fallback. All three methods share the synchronized attempts map.
 */
package com.renbedor.v11;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evvelin.xcertplay.CarPlayHostActivity;
import com.evvelin.xcertplay.orchestration.CarPlayController;

import java.util.WeakHashMap;

/** Scopes preflight state to one playback owner and remembers a fallback only after decoder rejections. */
public final class VideoHistory {
  private static final int REQUIRED_REJECTIONS = 2;
  private static final String DECODER_REJECTED = "Decoder rejected video configuration";
  /**
   * Weak keys let an attempt vanish once its playback state is no longer referenced elsewhere;
   * each call to candidate replaces that owner's previous attempt.
   */
  private static final WeakHashMap<AutoVideo.State, Attempt> attempts = new WeakHashMap<>();

  private VideoHistory() {}

  private static final class Attempt {
    final String key;
    final String preflight;
    boolean decoderRejected;
    Attempt(String key, String preflight) { this.key = key; this.preflight = preflight; }
  }

  private static SharedPreferences settings(CarPlayHostActivity host) {
    return host.getSharedPreferences("carup_validated_video_profiles", Context.MODE_PRIVATE);
  }

  private static String tuple(VideoPolicy.Profile profile) {
    return profile.width + "," + profile.height + "," + profile.fps;
  }

  static synchronized String candidate(
      CarPlayHostActivity host, AutoVideo.State owner, VideoPolicy.Profile profile) {
    Attempt attempt = new Attempt(owner.key + "|" + tuple(profile), tuple(profile));
    attempts.put(owner, attempt);
    SharedPreferences prefs = settings(host);
    if (prefs.getInt(attempt.key + ":rejections", 0) < REQUIRED_REJECTIONS) return null;
    return prefs.getString(attempt.key, null);
  }

  static synchronized void recovering(
      CarPlayHostActivity host, AutoVideo.State owner, String error) {
    Attempt attempt = attempts.get(owner);
    // Only a state whose retries are still zero is judged; later retries leave the stored key and
    // count untouched.
    if (attempt == null || owner.retries != 0) return;

    SharedPreferences prefs = settings(host);
    if (!attempt.preflight.equals(tuple(owner.profile))) {
      prefs.edit().remove(attempt.key).remove(attempt.key + ":rejections").apply();
      return;
    }
    if (!DECODER_REJECTED.equals(error)) return;
    String rejectionKey = attempt.key + ":rejections";
    // Capped so the stored count saturates: 0 becomes 1, then 2, and stays 2 on further
    // rejections.
    int count = Math.min(REQUIRED_REJECTIONS, prefs.getInt(rejectionKey, 0) + 1);
    prefs.edit().putInt(rejectionKey, count).apply();
    attempt.decoderRejected = true;
    Log.i("CarUp-AutoVideo", "Decoder rejected the preflight profile (count=" + count + ")");
  }

  static synchronized void stable(CarPlayHostActivity host, AutoVideo.State owner) {
    Attempt attempt = attempts.get(owner);
    CarPlayController controller = host.controller;
    if (attempt == null
        || controller == null
        || !LinkDiagnostics.pictureStable(controller.activeSession)) return;
    String remembered = tuple(owner.profile);
    SharedPreferences prefs = settings(host);
    String rejectionKey = attempt.key + ":rejections";
    // The preflight profile itself played stably, so any remembered fallback and rejection count
    // for this key are dropped.
    if (attempt.preflight.equals(remembered)) {
      prefs.edit().remove(attempt.key).remove(rejectionKey).apply();
    } else if (attempt.decoderRejected
        && prefs.getInt(rejectionKey, 0) >= REQUIRED_REJECTIONS) {
      prefs.edit().putString(attempt.key, remembered).apply();
      Log.i("CarUp-AutoVideo", "Remembered validated compatible video profile " + remembered);
    }
  }
}
