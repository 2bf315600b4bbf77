package com.evvelin.xcertplay;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import java.util.Set;

import kotlin.ExceptionsKt;
import kotlin.Result$Failure;
import kotlin.collections.ArraysKt;

/**
 * Applies the user's rotation choice to an activity through requested-orientation constants.
 */
public abstract class ScreenRotation {
    /**
     * The constants this class itself requests: portrait 1, landscape 0, reverse portrait 9,
     * reverse landscape 8.
     */
    public static final Set forcedValues = ArraysKt.toSet(new Integer[]{1, 0, 9, 8});
    /**
     * A non-null trial overrides the saved preference; it is read once per apply.
     */
    public static volatile ScreenRotation$Choice trial;

    /**
     * Returns true when a fixed rotation was requested, and false for AUTO.
     */
    public static boolean apply(Activity activity) {
        ScreenRotation$Choice choice = trial;
        if (choice == null) {
            choice = saved(activity);
        }
        Integer degrees = choice.getDegrees();
        // For AUTO, the manifest orientation is restored (-1, unspecified, if it can't be read),
        // but only over a value this class forced, so other requests are left as they are.
        if (degrees == null) {
            Object manifestOrientation = -1;
            try {
                manifestOrientation = Integer.valueOf(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
            } catch (Throwable e) {
                manifestOrientation = new Result$Failure(e);
            }
            if (manifestOrientation instanceof Result$Failure) {
                manifestOrientation = -1;
            }
            int defaultOrientation = ((Number) manifestOrientation).intValue();
            if (activity.getRequestedOrientation() != defaultOrientation && forcedValues.contains(Integer.valueOf(activity.getRequestedOrientation()))) {
                activity.setRequestedOrientation(defaultOrientation);
            }
            return false;
        }
        int targetDegrees = degrees.intValue();
        Object displayRotation = 0;
        try {
            displayRotation = Integer.valueOf(activity.getWindowManager().getDefaultDisplay().getRotation());
        } catch (Throwable e) {
            displayRotation = new Result$Failure(e);
        }
        if (displayRotation instanceof Result$Failure) {
            // An unreadable display rotation is treated as 0.
            displayRotation = 0;
        }
        int rotation = ((Number) displayRotation).intValue();
        boolean portrait = activity.getResources().getConfiguration().orientation == 1;
        // Natural orientation of the device: current orientation, flipped when the display is turned sideways
        boolean naturalPortrait = rotation == 0 || rotation == 2 ? portrait : !portrait;
        Object reverseDefault = Boolean.FALSE;
        try {
            Resources system = Resources.getSystem();
            int identifier = system.getIdentifier("config_reverseDefaultRotation", "bool", "android");
            reverseDefault = Boolean.valueOf(identifier != 0 && system.getBoolean(identifier));
        } catch (Throwable e) {
            reverseDefault = new Result$Failure(e);
        }
        // A missing or unreadable config_reverseDefaultRotation counts as false.
        boolean reverseDefaultRotation = ((Boolean) (reverseDefault instanceof Result$Failure ? Boolean.FALSE : reverseDefault)).booleanValue();
        // Starts at 0 (landscape). Example: natural-portrait device, target 90, no reverse default
        // gives 0; with reverse default it gives 8.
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
        // Only called when the value changes, so repeated apply calls do not issue new requests.
        if (activity.getRequestedOrientation() != i) {
            activity.setRequestedOrientation(i);
        }
        return true;
    }

    /**
     * An unknown stored key or a failed read falls back to AUTO.
     */
    public static ScreenRotation$Choice saved(Context context) {
        ScreenRotation$Choice found;
        Object result = null;
        try {
            String string = context.getSharedPreferences("diplay", 0).getString("screen_rotation", ScreenRotation$Choice.AUTO.getKey());
            ScreenRotation$Choice[] values = ScreenRotation$Choice.values();
            int length = values.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    found = null;
                    break;
                }
                ScreenRotation$Choice candidate = values[i];
                if (ExceptionsKt.areEqual(candidate.getKey(), string)) {
                    found = candidate;
                    break;
                }
                i++;
            }
            result = found;
        } catch (Throwable e) {
            result = new Result$Failure(e);
        }
        ScreenRotation$Choice choice = (ScreenRotation$Choice) (result instanceof Result$Failure ? null : result);
        return choice == null ? ScreenRotation$Choice.AUTO : choice;
    }
}
