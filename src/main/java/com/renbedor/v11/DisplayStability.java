/*
 * Remembers, per CarPlayController, the display the host activity was on (display id, real pixel
 * size and rotation), so that a later display change can be told apart from a plain window resize.
 * capture stores a fresh reading, adopt stores one only when the controller has none, and
 * fitWindowOnly compares the stored reading with a new one. Entries sit in a WeakHashMap and
 * disappear once a controller is no longer strongly referenced.
 */
package com.renbedor.v11;

import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import com.evvelin.xcertplay.CarPlayHostActivity;
import com.evvelin.xcertplay.orchestration.CarPlayController;

import java.util.WeakHashMap;

public final class DisplayStability {
    private static final WeakHashMap<CarPlayController, Screen> screens =
            new WeakHashMap<CarPlayController, Screen>();

    private DisplayStability() {
    }

    public static void capture(CarPlayHostActivity activity, CarPlayController controller) {
        Screen screen = read(activity);
        // A null reading leaves any earlier baseline in place instead of erasing it.
        if (controller != null && screen != null) screens.put(controller, screen);
    }

    public static void adopt(CarPlayHostActivity activity, CarPlayController controller) {
        // Keeps an existing baseline, so a display change after the first capture still shows up
        // as a mismatch.
        if (controller != null && !screens.containsKey(controller)) {
            capture(activity, controller);
        }
    }

    /** Refits only the window when the display is unchanged since it was captured. */
    public static boolean fitWindowOnly(CarPlayHostActivity activity) {
        Screen old = screens.get(activity.controller);
        Screen now = old == null ? null : read(activity);
        // No baseline, an unreadable display, or any difference returns false and leaves the
        // baseline as it was; e.g. a stored 1920x720 at rotation 0 against a new 720x1920 fails.
        if (now == null || !old.matches(now)) return false;
        activity.applyVideoFit();
        Log.i("xcertplay-usb", "display: refit window on unchanged display; keeping CarPlay session");
        return true;
    }

    private static Screen read(CarPlayHostActivity activity) {
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (display == null) return null;
            Point point = new Point();
            // Below SDK 17, getRealSize is looked up by reflection; if it is missing, the catch
            // below turns that into null.
            if (Build.VERSION.SDK_INT >= 17) {
                Api17.realSize(display, point);
            } else {
                Display.class.getMethod("getRealSize", Point.class)
                        .invoke(display, point);
            }
            // A zero or negative size counts as unreadable rather than as a display to compare
            // against.
            if (point.x <= 0 || point.y <= 0) return null;
            return new Screen(display.getDisplayId(), point.x, point.y, display.getRotation());
        } catch (Exception | LinkageError unavailable) {
            return null;
        }
    }

    private static final class Screen {
        final int id, width, height, rotation;

        Screen(int id, int width, int height, int rotation) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        boolean matches(Screen other) {
            return id == other.id && width == other.width && height == other.height
                    && rotation == other.rotation;
        }
    }

    /**
     * Holds the direct getRealSize call, which is reached only from the SDK 17 branch of read.
     */
    private static final class Api17 {
        static void realSize(Display display, Point point) {
            display.getRealSize(point);
        }
    }
}
