@file:JvmName("Api19Kt")

package com.evvelin.xcertplay.compat

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import java.io.File
import java.net.NetworkInterface

/** The Bluetooth adapter, through [BluetoothManager] from API 18 on. */
fun Context.bluetoothAdapterCompat(): BluetoothAdapter? =
    if (RealApi.SDK_INT >= 18) {
        // Null when the manager service or its adapter is unavailable.
        systemService(BluetoothManager::class.java)?.adapter
    } else {
        BluetoothAdapter.getDefaultAdapter()
    }

fun Context.checkSelfPermissionCompat(permission: String): Int =
    ContextCompat.checkSelfPermission(this, permission)

/** `WifiP2pManager.Channel.close()` exists from API 27 on; older channels are simply dropped. */
fun WifiP2pManager.Channel.closeCompat() { if (RealApi.SDK_INT >= 27) close() }

/** The interface index; below API 19 it is read from sysfs, or -1 when that fails. */
public val NetworkInterface.indexCompat: Int
    get() = if (RealApi.SDK_INT >= 19) index else runCatching {
        // For example, a file holding "3\n" yields 3. A missing file or non-numeric text yields
        // -1.
        File("/sys/class/net/${name}/ifindex").readText().trim().toInt()
    }.getOrDefault(-1)

/** The no-backup files directory, or the files directory when there is none. */
val Context.noBackupFilesDirCompat: File
    get() = ContextCompat.getNoBackupFilesDir(this) ?: filesDir

/**
 * isDestroyed exists from API 17 on; below that this is always false.
 */
fun Activity.isDestroyedCompat(): Boolean = RealApi.SDK_INT >= 17 && isDestroyed

fun HandlerThread.quitSafelyCompat() {
    // quitSafely lets messages already due finish first. The older quit discards all pending
    // messages.
    if (RealApi.SDK_INT >= 18) {
        quitSafely()
        return
    }
    quit()
}

/**
 * Null when the service is unavailable.
 */
fun <T> Context.systemService(serviceClass: Class<T>): T? =
    ContextCompat.getSystemService(this, serviceClass)

// Call forms used elsewhere: the receiver passed as the first argument, and isDestroyedCompat and
// indexCompat read in the other form.
@JvmName("bluetoothAdapterCompatOf")
fun bluetoothAdapterCompat(context: Context): BluetoothAdapter? = context.bluetoothAdapterCompat()

@JvmName("checkSelfPermissionCompatOf")
fun checkSelfPermissionCompat(context: Context, permission: String): Int = context.checkSelfPermissionCompat(permission)

@JvmName("isDestroyedCompatOf")
fun isDestroyedCompat(activity: Activity): Boolean = activity.isDestroyedCompat()

val Activity.isDestroyedCompat: Boolean
    @JvmName("isDestroyedCompatProperty") get() = isDestroyedCompat()

@JvmName("systemServiceOf")
fun <T> systemService(context: Context, serviceClass: Class<T>): T? = context.systemService(serviceClass)

@JvmName("indexCompatOf")
fun NetworkInterface.getIndexCompat(): Int = indexCompat
