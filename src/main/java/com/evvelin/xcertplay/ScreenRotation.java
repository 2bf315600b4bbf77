/*
 * Locks an activity's orientation to a rotation chosen by the user, stored under the key
 * screen_rotation, or releases the lock for AUTO. apply uses the volatile trial choice when it is
 * set and otherwise the stored value from saved. It converts the target degrees into an
 * ActivityInfo orientation constant suited to the device's natural orientation, and requests that
 * constant only when it differs from the current request. A non-null trial overrides the stored
 * preference until it is cleared.
 */
package com.evvelin.xcertplay;

import java.util.Objects;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class ScreenRotation {
    /**
     * These are the orientation constants apply may set: portrait 1, landscape 0, reverse portrait
     * 9, reverse landscape 8. AUTO undoes a request only when it is one of these.
     */
    public static final Set forcedValues = new HashSet<>(Arrays.asList(1, 0, 9, 8));
    public static volatile Choice trial;

    /**
     * Returns true when a fixed rotation is requested and false for AUTO.
     */
    public static boolean apply(Activity activity) {
        Choice choice = trial;
        if (choice == null) {
            choice = saved(activity);
        }
        Integer degrees = choice.getDegrees();
        if (degrees == null) {
            int defaultOrientation;
            try {
                // This is the activity's manifest orientation, or -1 (unspecified) if it cannot be
                // read.
                defaultOrientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
            } catch (Throwable e) {
                defaultOrientation = -1;
            }
            // An orientation that other code requested outside the four forced values is left
            // alone.
            if (activity.getRequestedOrientation() != defaultOrientation && forcedValues.contains(Integer.valueOf(activity.getRequestedOrientation()))) {
                activity.setRequestedOrientation(defaultOrientation);
            }
            return false;
        }
        int targetDegrees = degrees.intValue();
        int rotation;
        try {
            // Display rotation 0 or 2 (ROTATION_0 or ROTATION_180) means the current orientation
            // equals the natural one.
            rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        } catch (Throwable e) {
            rotation = 0;
        }
        boolean portrait = activity.getResources().getConfiguration().orientation == 1;
        // Natural orientation of the device: current orientation, flipped when the display is turned sideways
        boolean naturalPortrait = rotation == 0 || rotation == 2 ? portrait : !portrait;
        boolean reverseDefaultRotation;
        try {
            Resources system = Resources.getSystem();
            // This system flag swaps which landscape direction counts as 90 degrees. A missing
            // resource (id 0) reads as false.
            int identifier = system.getIdentifier("config_reverseDefaultRotation", "bool", "android");
            reverseDefaultRotation = identifier != 0 && system.getBoolean(identifier);
        } catch (Throwable e) {
            reverseDefaultRotation = false;
        }
        // On a natural-portrait device without the flag, 0 maps to 1 (portrait), 90 leaves i at 0
        // (landscape), 180 maps to 9 and 270 maps to 8; the flag swaps 90 and 270 between 0 and 8.
        // Natural-landscape devices start from landscape at 0 and move one quarter turn per 90
        // degrees.
        int i = 0;
        if (naturalPortrait) {
            if (targetDegrees == 0) {
                i = 1;
            } else if (targetDegrees == 90) {
                if (reverseDefaultRotation) {
                    i = 8;
                }
            } else if (targetDegrees == 180) {
                i = 9;
            } else if (!reverseDefaultRotation) {
                i = 8;
            }
        } else if (targetDegrees != 0) {
            if (targetDegrees == 90) {
                i = reverseDefaultRotation ? 1 : 9;
            } else if (targetDegrees == 180) {
                i = 8;
            } else {
                i = reverseDefaultRotation ? 9 : 1;
            }
        }
        if (activity.getRequestedOrientation() != i) {
            activity.setRequestedOrientation(i);
        }
        return true;
    }

    public static Choice saved(Context context) {
        Choice found;
        Choice result;
        try {
            // Reads the preferences file diplay in private mode (0). A missing key yields AUTO's
            // key.
            String string = context.getSharedPreferences("diplay", 0).getString("screen_rotation", Choice.AUTO.getKey());
            Choice[] values = Choice.values();
            int length = values.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    found = null;
                    break;
                }
                Choice candidate = values[i];
                if (Objects.equals(candidate.getKey(), string)) {
                    found = candidate;
                    break;
                }
                i++;
            }
            result = found;
        } catch (Throwable e) {
            result = null;
        }
        Choice choice = result;
        // An unknown stored key or any read failure falls back to AUTO.
        return choice == null ? Choice.AUTO : choice;
    }

    public enum Choice {
        /**
         * Keys are the stored preference strings, and degrees is null only for AUTO.
         */
        AUTO("auto", null),
        R0("0", 0),
        R90("90", 90),
        R180("180", 180),
        R270("270", 270);

        private final String key;
        private final Integer degrees;

        Choice(String key, Integer degrees) {
            this.key = key;
            this.degrees = degrees;
        }

        public final Integer getDegrees() {
            return this.degrees;
        }

        public final String getKey() {
            return this.key;
        }
    }
}
