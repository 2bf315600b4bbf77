package com.evvelin.xcertplay

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

/**
 * The DiLink 5.1 cluster map's access check: the app follows the instrument cluster through usage
 * access, which the cluster map setup grants once over ADB
 * (`adb shell appops set <package> GET_USAGE_STATS allow`).
 */
object DiLink51ClusterMonitor {
    /** Whether usage access (the GET_USAGE_STATS app-op) is allowed for this app. */
    @JvmStatic
    fun hasAccess(context: Context): Boolean = runCatching {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        @Suppress("DEPRECATION")
        ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)
}
