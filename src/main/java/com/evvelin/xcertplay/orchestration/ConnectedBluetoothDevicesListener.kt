/*
 * Adds the devices connected on one Bluetooth profile to a shared set, then counts down a latch so
 * a waiting caller knows this profile query has finished.
 */
package com.evvelin.xcertplay.orchestration

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.util.Log
import java.util.concurrent.CountDownLatch

internal class ConnectedBluetoothDevicesListener(
    private val profileClass: Class<*>,
    private val devices: MutableSet<BluetoothDevice>,
    private val adapter: BluetoothAdapter,
    private val latch: CountDownLatch
) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        try {
            // Proxies of other profile classes add nothing, and a null device list adds nothing
            // either.
            if (profileClass.isInstance(proxy)) devices.addAll(proxy.connectedDevices.orEmpty())
        } catch (error: SecurityException) {
            Log.w("xcertplay-usb", "Could not read connected Bluetooth devices", error)
        } finally {
            adapter.closeProfileProxy(profile, proxy)
            // The latch is released in finally, so a waiter is not stuck when reading the devices
            // throws.
            latch.countDown()
        }
    }

    override fun onServiceDisconnected(profile: Int) {
        latch.countDown()
    }
}
