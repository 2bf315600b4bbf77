package com.evvelin.xcertplay.update;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * An update whose APK has been downloaded and staged for installation.
 */
public final class StagedUpdate {

    /** Where DiPlayUpdateRunnable records the staged update's manifest. */
    public static final String PREFS = "free_auto_staged_update";

    /** The staged APK: files/update/staged.apk. */
    public static File apk(Context context) {
        return new File(new File(context.getFilesDir(), "update"), "staged.apk");
    }

    /**
     * The update that DiPlayUpdateRunnable staged, read back from its preferences, or null when
     * none is recorded or its APK is gone.
     */
    public static Staged load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        File apk = apk(context);
        if (!prefs.contains("versionCode") || !apk.isFile()) return null;
        UpdateManifest manifest = new UpdateManifest(
                prefs.getInt("versionCode", 0),
                prefs.getLong("size", 0L),
                prefs.getString("versionName", ""),
                prefs.getString("apk", ""),
                prefs.getString("sha256", ""),
                prefs.getString("notes", ""));
        return new Staged(new UpdateChecker.Outcome.Available(manifest, prefs.getString("apkUrl", "")), apk,
                prefs.getLong("bootStart", 0L));
    }

    /** Forgets the staged update and deletes its APK. */
    public static void discard(Context context) {
        context.getSharedPreferences(PREFS, 0).edit().clear().commit();
        apk(context).delete();
    }

    /*
     * Bundles an available update with the local APK file prepared for it and the boot-start value
     * recorded at staging time, so the three travel together.
     */
    /**
     * An available update whose APK has been staged for installation.
     */
    public static final class Staged {
        public final UpdateChecker.Outcome.Available available;
        public final File apk;
        /** Boot start recorded when the update was staged. */
        public final long stagedBootStart;

        public Staged(UpdateChecker.Outcome.Available available, File apk, long stagedBootStart) {
            this.available = available;
            this.apk = apk;
            this.stagedBootStart = stagedBootStart;
        }
    }
}
