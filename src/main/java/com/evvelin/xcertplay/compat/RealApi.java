/*
 * Works out at class load how far the runtime really goes, by checking which named constants exist
 * in Build.VERSION_CODES and which framework classes load. The highest constant found sets PROBED;
 * when none are found, the marker classes decide instead. SDK_INT is the lower of CLAIMED and
 * PROBED and is the level other compat code gates on, so a runtime that claims more than it has
 * takes older paths. describe() puts all of these values and the chosen reason into one string.
 */
package com.evvelin.xcertplay.compat;

import android.os.Build;

/**
 * Cross-checks Build.VERSION.SDK_INT against the VERSION_CODES fields and framework marker classes
 * the runtime actually has; SDK_INT is the lower of the claimed and the probed level.
 */
public abstract class RealApi {

    public static final int CLAIMED = Build.VERSION.SDK_INT;

    // API levels and the matching Build.VERSION_CODES field names.
    public static final int[] LEVEL_APIS;

    /**
     * Parallel to LEVEL_APIS: both are walked with the same index, so they must stay the same
     * length and order.
     */
    public static final String[] LEVEL_NAMES;

    // Framework classes and the API level that introduced each.
    public static final int[] MARKER_APIS;

    /**
     * Parallel to MARKER_APIS; levels 19 and 21 each have two marker classes.
     */
    public static final String[] MARKER_CLASSES;

    public static final int PROBED;

    public static final String RELEASE;

    /**
     * 0 means no gap was found; otherwise the first level judged to be absent.
     */
    public static final int MISSING_AT;

    public static final String REASON;

    public static final int SDK_INT;

    static {
        LEVEL_APIS = new int[]{14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35};
        LEVEL_NAMES = new String[]{"ICE_CREAM_SANDWICH", "ICE_CREAM_SANDWICH_MR1", "JELLY_BEAN", "JELLY_BEAN_MR1", "JELLY_BEAN_MR2", "KITKAT", "KITKAT_WATCH", "LOLLIPOP", "LOLLIPOP_MR1", "M", "N", "N_MR1", "O", "O_MR1", "P", "Q", "R", "S", "S_V2", "TIRAMISU", "UPSIDE_DOWN_CAKE", "VANILLA_ICE_CREAM"};
        MARKER_APIS = new int[]{14, 16, 17, 18, 19, 19, 20, 21, 21, 22, 23, 24, 25, 26, 27, 28};
        MARKER_CLASSES = new String[]{"android.view.TextureView", "android.media.MediaCodec", "android.os.UserManager", "android.bluetooth.BluetoothManager", "android.print.PrintManager", "android.app.AppOpsManager", "android.app.Notification$WearableExtender", "android.media.session.MediaController", "android.hardware.camera2.CameraManager", "android.telephony.SubscriptionManager", "android.security.keystore.KeyGenParameterSpec", "android.os.LocaleList", "android.content.pm.ShortcutManager", "android.app.NotificationChannel", "android.app.WallpaperColors", "android.app.Person"};
        // "?" stays when RELEASE is null or can't be read.
        String release = "?";
        try {
            String buildRelease = Build.VERSION.RELEASE;
            if (buildRelease != null) {
                release = buildRelease;
            }
        } catch (Throwable ignored) {
        }
        RELEASE = release;
        int probed;
        int missingAt = 0;
        String reason;
        try {
            String topName = null;
            int topApi = 0;
            for (int level = 0; level < LEVEL_APIS.length; level++) {
                String levelName = LEVEL_NAMES[level];
                boolean known = false;
                try {
                    // Any failure, whether the class or the field is missing, leaves the level
                    // counted as unknown.
                    Class.forName("android.os.Build$VERSION_CODES").getField(levelName);
                    known = true;
                } catch (Throwable ignored) {
                }
                // Keeps the highest level whose constant exists; if constants reach "P", topApi
                // ends at 28.
                if (known && LEVEL_APIS[level] > topApi) {
                    topName = LEVEL_NAMES[level];
                    topApi = LEVEL_APIS[level];
                }
            }
            int highestPresent = 0;
            int lowestMissing = 0;
            for (int marker = 0; marker < MARKER_APIS.length; marker++) {
                String markerClass = MARKER_CLASSES[marker];
                boolean present = false;
                try {
                    Class.forName(markerClass);
                    present = true;
                } catch (Throwable ignored) {
                }
                if (present) {
                    int markerApi = MARKER_APIS[marker];
                    if (markerApi > highestPresent) {
                        highestPresent = markerApi;
                    }
                }
                if (!present) {
                    int markerApi = MARKER_APIS[marker];
                    // Only markers at or below CLAIMED count, since classes from higher levels are
                    // expected to be absent; with CLAIMED 25 and LocaleList missing, lowestMissing
                    // becomes 24.
                    if (markerApi <= CLAIMED && (lowestMissing == 0 || markerApi < lowestMissing)) {
                        lowestMissing = markerApi;
                    }
                }
            }
            if (topApi > 0) {
                probed = topApi;
                // For example, CLAIMED 30 with topApi 28 gives missingAt 29 and the reason
                // "VERSION_CODES lacks Q (top P)".
                if (CLAIMED > topApi) {
                    missingAt = topApi + 1;
                    String missingName = "API " + missingAt;
                    for (int level = 0; level < LEVEL_APIS.length; level++) {
                        if (LEVEL_APIS[level] == missingAt) {
                            missingName = LEVEL_NAMES[level];
                            break;
                        }
                    }
                    reason = "VERSION_CODES lacks " + missingName + " (top " + topName + ")";
                } else {
                    reason = "VERSION_CODES knows " + topName;
                }
            } else if (lowestMissing > 0) {
                // This takes the level just below the first missing marker, capped by the highest
                // present one and never below 1; highestPresent 23 with lowestMissing 21 gives 20.
                probed = Math.max(1, Math.min(highestPresent <= 0 ? 1 : highestPresent, lowestMissing - 1));
                reason = "no VERSION_CODES table; marker class for API " + lowestMissing + " missing";
                missingAt = lowestMissing;
            } else {
                // With no gap found, probed is at least CLAIMED, so SDK_INT ends up equal to
                // CLAIMED.
                probed = Math.max(CLAIMED, highestPresent > 0 ? highestPresent : 1);
                reason = "no VERSION_CODES table; marker classes up to API " + highestPresent;
            }
        } catch (Throwable e) {
            // An unexpected failure trusts the claimed level, so SDK_INT equals CLAIMED.
            probed = CLAIMED;
            missingAt = 0;
            reason = "probe failed: " + e.getClass().getSimpleName();
        }
        PROBED = probed;
        MISSING_AT = missingAt;
        REASON = reason;
        // Taking the minimum means probing can only lower the level, never raise it above what
        // Build reports.
        SDK_INT = Math.min(CLAIMED, PROBED);
    }

    public static String describe() {
        String description = "real api=" + SDK_INT + " claimed=" + CLAIMED + " probed=" + PROBED + " release=" + RELEASE;
        if (MISSING_AT > 0) {
            description = description + " missingAt=" + MISSING_AT;
        }
        return description + " reason=" + REASON;
    }
}
