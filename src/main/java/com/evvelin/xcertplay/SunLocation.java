package com.evvelin.xcertplay;

import android.content.Context;
import android.os.Process;

import java.util.List;

import kotlin.Result$Failure;
import kotlin.collections.ArraysKt;

public abstract class SunLocation {
    public static final List<String> PROVIDERS = ArraysKt.asList(new String[]{"gps", "network", "passive"});
    public static volatile SunLocation$Place place;
    public static volatile long lastLookupElapsed;
    public static volatile boolean loaded = false;

    /**
     * True only when this process holds the permission. Any exception from checkPermission yields
     * false.
     */
    public static boolean granted(Context context, String permission) {
        Object obj;
        try {
            boolean z = false;
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) == 0) {
                z = true;
            }
            obj = z ? Boolean.TRUE : Boolean.FALSE;
        } catch (Throwable th) {
            obj = new Result$Failure(th);
        }
        return (Boolean) (obj instanceof Result$Failure ? Boolean.FALSE : obj);
    }
}
