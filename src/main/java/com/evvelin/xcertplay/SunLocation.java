/*
 * Shared static state for a location lookup: the ordered provider names, the last resolved Place,
 * the elapsed time of the last lookup and whether loading has happened. It also provides a
 * permission check. The static fields are volatile, so a write from one thread is seen by readers
 * on others.
 */
package com.evvelin.xcertplay;

import android.content.Context;
import android.os.Process;
import java.util.List;
import java.util.Arrays;

public abstract class SunLocation {
    public static final List<String> PROVIDERS = Arrays.asList(new String[]{"gps", "network", "passive"});
    public static volatile Place place;
    public static volatile long lastLookupElapsed;
    public static volatile boolean loaded = false;

    /**
     * Checks the permission for this process's own pid and uid; 0 is PERMISSION_GRANTED. Any
     * exception is reported as not granted.
     */
    public static boolean granted(Context context, String permission) {
        try {
            boolean z = false;
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) == 0) {
                z = true;
            }
            return z;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * An immutable value holding two integers, so equality is exact with no floating-point
     * rounding.
     */
    public static final class Place {
        public final int latitudeTenths;
        public final int longitudeTenths;

        public Place(int latitudeTenths, int longitudeTenths) {
            this.latitudeTenths = latitudeTenths;
            this.longitudeTenths = longitudeTenths;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Place)) {
                return false;
            }
            Place sunPlace = (Place) other;
            return this.latitudeTenths == sunPlace.latitudeTenths && this.longitudeTenths == sunPlace.longitudeTenths;
        }

        @Override
        public final int hashCode() {
            // Consistent with equals. Example: (1, 2) hashes to 31 + 2 = 33.
            return (this.latitudeTenths * 31) + this.longitudeTenths;
        }

        @Override
        public final String toString() {
            return "Place(latitudeTenths=" + this.latitudeTenths + ", longitudeTenths=" + this.longitudeTenths + ')';
        }
    }
}
