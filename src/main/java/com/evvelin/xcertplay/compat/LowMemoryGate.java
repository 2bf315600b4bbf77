/*
 * Estimates memory headroom in whole megabytes. availableRamMb prefers ActivityManager's availMem
 * and falls back to the MemAvailable and then the MemFree lines of /proc/meminfo, read through
 * procMemFieldMb. snapshot combines that free figure with the app's memory class and with total
 * RAM, found the same way, into a Snapshot whose tight and critical flags mark low memory. summary
 * formats a snapshot together with the native heap size as one log line. Free or total RAM that
 * cannot be read becomes 0.
 */
package com.evvelin.xcertplay.compat;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Debug;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.Objects;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Reads memory metrics from ActivityManager, falling back to /proc/meminfo.
 */
public abstract class LowMemoryGate {
    /**
     * A shared VideoCap; since every VideoCap equals every other, this instance stands for the one
     * fixed cap its toString describes.
     */
    public static final VideoCap CRITICAL_VIDEO_CAP = new VideoCap();

    /**
     * Returns free RAM in MB, or 0 when neither source yields a number. availMem is read by
     * reflection, so a missing field or any other throw falls through to /proc/meminfo. Example:
     * 2147483648 bytes / 1048576 = 2048 MB.
     */
    public static long availableRamMb(Context context) {
        Object obj;
        Objects.requireNonNull(context, "context");
        try {
            Object systemService = context.getSystemService("activity");
            ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                long availMem = memoryInfo.getClass().getField("availMem").getLong(memoryInfo);
                // A non-positive availMem counts as unknown rather than 0 MB, so the /proc
                // fallback still runs.
                obj = availMem > 0 ? Long.valueOf(availMem / 1048576) : null;
            } else {
                obj = null;
            }
        } catch (Throwable th) {
            obj = null;
        }
        Long l2 = (Long) obj;
        if (l2 != null) {
            return l2.longValue();
        }
        // MemFree is consulted only when the MemAvailable line is absent or has no parsable
        // number.
        Long procMemFieldMb = procMemFieldMb("MemAvailable");
        if (procMemFieldMb == null) {
            procMemFieldMb = procMemFieldMb("MemFree");
        }
        if (procMemFieldMb != null) {
            return procMemFieldMb.longValue();
        }
        return 0L;
    }

    // Returns the first number on the /proc/meminfo line starting with the given field, converted from kB to MB.
    public static Long procMemFieldMb(String str) {
        Object obj;
        try {
            try (BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/meminfo")), Charsets.UTF_8), 8192)) {
                loop0: while (true) {
                    // obj is reset on each pass, so reaching end of file without a matching line
                    // returns null.
                    obj = null;
                    String readLine = bufferedReader2.readLine();
                    if (readLine != null) {
                        // The prefix test is case-sensitive. The first line starting with the
                        // field ends the scan, so if that line holds no digits the result is null
                        // even when later lines would match.
                        if (!StringsKt.startsWith(readLine, str, false)) {
                            continue;
                        }
                        Pattern compile = Pattern.compile("(\\d+)");
                        Matcher matcher = compile.matcher(readLine);
                        if (matcher.find(0)) {
                            String kilobytes = matcher.group(1);
                            if (kilobytes != null) {
                                Long longOrNull = StringsKt.toLongOrNull(kilobytes);
                                if (longOrNull != null) {
                                    // Integer division truncates: 1048575 kB gives 1023 MB, and
                                    // anything under 1024 kB gives 0.
                                    obj = Long.valueOf(longOrNull.longValue() / 1024);
                                }
                            }
                            break loop0;
                        }
                        break loop0;
                    } else {
                        break loop0;
                    }
                }
            }
        } catch (Throwable th4) {
            // A read failure closes the reader and returns null.
            return null;
        }
        return (Long) obj;
    }

    /**
     * Builds a Snapshot from the memory class, free RAM and total RAM. Without an ActivityManager
     * the memory class defaults to 64, which on its own makes the snapshot tight.
     */
    public static Snapshot snapshot(ContextWrapper contextWrapper) {
        Object systemService = contextWrapper.getSystemService("activity");
        ActivityManager activityManager = null;
        if (systemService instanceof ActivityManager) {
            activityManager = (ActivityManager) systemService;
        }
        int memoryClass;
        int i;
        if (activityManager == null) {
            memoryClass = 64;
        } else {
            ApplicationInfo applicationInfo = contextWrapper.getApplicationInfo();
            // 1048576 is the ApplicationInfo.FLAG_LARGE_HEAP bit. The large memory class is used
            // only when that flag is set and RealApi.SDK_INT is at least 11.
            i = (applicationInfo != null ? applicationInfo.flags : 0) & 1048576;
            memoryClass = ((i != 0) && (RealApi.SDK_INT >= 11)) ? activityManager.getLargeMemoryClass() : activityManager.getMemoryClass();
        }
        long availableRamMb = availableRamMb(contextWrapper);
        long procMemFieldMb = 0;
        Object obj = null;
        // totalMem is read only when RealApi.SDK_INT is 16 or higher. Below that, or when the read
        // throws or is not positive, the MemTotal line of /proc/meminfo is used, and 0 if that is
        // missing too.
        if (RealApi.SDK_INT >= 16) {
            try {
                Object systemService2 = contextWrapper.getSystemService("activity");
                ActivityManager activityManager2 = systemService2 instanceof ActivityManager ? (ActivityManager) systemService2 : null;
                if (activityManager2 != null) {
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager2.getMemoryInfo(memoryInfo);
                    long totalMem = memoryInfo.getClass().getField("totalMem").getLong(memoryInfo);
                    obj = totalMem > 0 ? Long.valueOf(totalMem / 1048576) : null;
                }
            } catch (Throwable th) {
                obj = null;
            }
        }
        Long l = (Long) obj;
        if (l != null) {
            procMemFieldMb = l.longValue();
        } else {
            Long procMemFieldMb2 = procMemFieldMb("MemTotal");
            if (procMemFieldMb2 != null) {
                procMemFieldMb = procMemFieldMb2.longValue();
            }
        }
        // tight holds when RealApi.SDK_INT is below 19, the memory class is at most 64 MB, or free
        // RAM is under 768 MB. critical holds when the class is at most 48 MB or free RAM is under
        // 384 MB. The 1 <= availableRamMb test keeps an unknown free RAM of 0 from counting as
        // low. Example: class 128 with 500 MB free gives tight true and critical false.
        return new Snapshot(memoryClass, availableRamMb, procMemFieldMb, (RealApi.SDK_INT < 19) || (memoryClass <= 64) || ((1 <= availableRamMb) && (availableRamMb < 768)), (memoryClass <= 48) || ((1 <= availableRamMb) && (availableRamMb < 384)));
    }

    /**
     * Takes a fresh snapshot and appends the native heap's allocated size in MB, which reads -1 if
     * querying it throws.
     */
    public static String summary(ContextWrapper renbeDorApplication) {
        Object valueOf;
        Snapshot snapshot = snapshot(renbeDorApplication);
        try {
            valueOf = Long.valueOf(Debug.getNativeHeapAllocatedSize() / 1048576);
        } catch (Throwable th) {
            valueOf = -1L;
        }
        long longValue = ((Number) valueOf).longValue();
        return "mem heapClass=" + snapshot.heapClassMb + "MB avail=" + snapshot.availMb + "MB total=" + snapshot.totalMb + "MB nativeHeap≈" + longValue + "MB tight=" + snapshot.tight + " critical=" + snapshot.critical;
    }

    public static final class Snapshot {
        public final int heapClassMb;

        public final long availMb;

        public final long totalMb;

        public final boolean tight;

        public final boolean critical;

        public Snapshot(int heapClassMb, long availMb, long totalMb, boolean tight, boolean critical) {
            this.heapClassMb = heapClassMb;
            this.availMb = availMb;
            this.totalMb = totalMb;
            this.tight = tight;
            this.critical = critical;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Snapshot)) {
                return false;
            }
            Snapshot other = (Snapshot) obj;
            if (this.heapClassMb != other.heapClassMb) {
                return false;
            }
            if (this.availMb != other.availMb) {
                return false;
            }
            if (this.totalMb != other.totalMb) {
                return false;
            }
            if (this.tight != other.tight) {
                return false;
            }
            return this.critical == other.critical;
        }

        /**
         * Folds the fields in declaration order with multiplier 31. Each long's high and low
         * halves are XORed, and the booleans map to 1231 or 1237 as Boolean.hashCode does, so
         * equal snapshots hash equally.
         */
        public final int hashCode() {
            int result = this.heapClassMb * 31;
            long availMb = this.availMb;
            long totalMb = this.totalMb;
            int withTotal = (((result + ((int) (availMb ^ (availMb >>> 32)))) * 31) + ((int) (totalMb ^ (totalMb >>> 32)))) * 31;
            int criticalHash = 1231;
            int withTight = (withTotal + (this.tight ? 1231 : 1237)) * 31;
            if (!this.critical) {
                criticalHash = 1237;
            }
            return withTight + criticalHash;
        }

        public final String toString() {
            return "Snapshot(heapClassMb=" + this.heapClassMb + ", availMb=" + this.availMb + ", totalMb=" + this.totalMb + ", tight=" + this.tight + ", critical=" + this.critical + ")";
        }
    }

    /**
     * Has no fields, so all instances are equal and share hash 67185; its limits exist only as
     * text in toString.
     */
    public static final class VideoCap {
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            return obj instanceof VideoCap;
        }

        public final int hashCode() {
            return 67185;
        }

        public final String toString() {
            return "VideoCap(maxFps=30, allowHevc=false, maxScaleTenths=8)";
        }
    }
}
