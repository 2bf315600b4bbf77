/*
 * Holds three shared patterns for strings the update code checks: an APK path under an app's cache
 * directory in /data/data or /data/user/0, a package name of two or more dot-separated parts, and
 * an APK path under /data/app.
 */
package com.evvelin.xcertplay.update;

import kotlin.text.Regex;

/**
 * Patterns for package names, cached source APK paths and installed APK paths.
 */
public abstract class ApkInstallStrategy {
    public static final Regex SOURCE =
            new Regex("/data/(data|user/0)/[A-Za-z0-9_.]+/cache/[A-Za-z0-9_./-]+\\.apk");
    public static final Regex PACKAGE = new Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+");
    /**
     * Accepts either a flat APK name directly under /data/app, or a directory ending in a dash and
     * digits that holds base.apk, as in /data/app/x.y-1/base.apk.
     */
    public static final Regex INSTALLED = new Regex(
            "/data/app/(" +
                    "[A-Za-z0-9_][A-Za-z0-9_.-]*\\.apk" +
                    "|" +
                    "[A-Za-z0-9_][A-Za-z0-9_.]*-[0-9]+/base\\.apk" +
                    ")");
}
