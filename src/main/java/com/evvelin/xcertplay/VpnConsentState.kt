/*
 * Answers whether the app holds VPN consent: true, false, or null when unknown. Below Android 5 it
 * calls VpnService.prepare and reads a null intent as consent; from 5 on it reads the VPN
 * activation app-op, by reflection first and by op name as a fallback.
 */
package com.evvelin.xcertplay

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Process

import com.evvelin.xcertplay.compat.RealApi

import kotlin.Result

object VpnConsentState {

    val SYSTEM_DIALOG =
        ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")

    fun granted(context: Context): Boolean? {
        // A successful prepare returning a null intent counts as consent, and a throwing prepare
        // gives null.
        if (RealApi.SDK_INT < 21) return prepareBelow21(context)?.let { it.getOrNull() == null }

        val appContext = context.applicationContext ?: context
        val appOps = runCatching {
            appContext.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
        }.getOrNull() ?: return null
        val uid = Process.myUid()

        var mode = runCatching {
            // Any reflection failure leaves mode null, so the by-name lookup below can try.
            val opCode = AppOpsManager::class.java.getField("OP_ACTIVATE_VPN")
                .getInt(null)
            AppOpsManager::class.java
                .getMethod(
                    "checkOpNoThrow",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java
                )
                .invoke(appOps, opCode, uid, appContext.packageName) as Int
        }.getOrNull()

        if (mode == null && RealApi.SDK_INT >= 26) {
            mode = runCatching {
                appOps.checkOpNoThrow("android:activate_vpn", uid, appContext.packageName)
            }.getOrNull()
        }
        // Treat a failed AppOps probe as unknown, never as consent held.
        return mode?.let { it == AppOpsManager.MODE_ALLOWED }
    }

    // Null means prepare() threw.
    fun prepareBelow21(context: Context): Result<Intent?>? {
        // Throws IllegalStateException on API 21 and up, so callers must check the SDK level
        // first.
        check(RealApi.SDK_INT < 21) { "prepare() is not a read on Android 5+" }
        val result = runCatching { VpnService.prepare(context) }
        // A success keeps its Result, whose value may itself be null.
        return if (result.isFailure) null else result
    }
}
