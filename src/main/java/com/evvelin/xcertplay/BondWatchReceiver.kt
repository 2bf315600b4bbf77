package com.evvelin.xcertplay

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Calls [onPaired] once a newly bonded device turns out to be an iPhone,
 * waiting for its UUID broadcast when the bond lands without a verdict.
 */
internal class BondWatchReceiver(private val onPaired: (BluetoothDevice) -> Unit) :
    BroadcastReceiver() {
    /** Address of a phone-like device that bonded while its kind was still unknown. */
    private var undecided: String? = null

    override fun onReceive(context: Context, intent: Intent) {
        // Without a device extra both actions are ignored.
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        when (intent.action) {
            BluetoothDevice.ACTION_UUID -> {
                // Only one undecided address is held; a later undecided bond replaces it.
                if (device.address != undecided) return
                // Cleared before the verdict, so one UUID broadcast decides once, IPHONE or not.
                undecided = null
                if (IphonePairing.kind(device) == IphonePairing.Kind.IPHONE) onPaired(device)
            }

            else -> {
                // Any other action is treated as a bond change.
                if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) != BluetoothDevice.BOND_BONDED) return
                // Only the BONDING to BONDED step counts, so a device that was already bonded is
                // not reported again.
                if (intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR) != BluetoothDevice.BOND_BONDING) return
                when (IphonePairing.kind(device)) {
                    IphonePairing.Kind.IPHONE -> onPaired(device)
                    // No verdict yet: wait for the UUID broadcast, but only for phone-like devices.
                    IphonePairing.Kind.UNKNOWN ->
                        if (IphonePairing.isPhone(device)) undecided = device.address
                    IphonePairing.Kind.NOT_IPHONE -> Unit
                }
            }
        }
    }
}
