package com.evvelin.xcertplay

import android.bluetooth.BluetoothAdapter

/** Checks that Bluetooth stayed on, then connects to the saved phone or asks for one.  A failing isEnabled counts as off. */
class DiPlayActivityLambda43(private val activity: DiPlayActivity, private val adapter: BluetoothAdapter, private val wireless: Boolean) : () -> Unit {
    /**
     * Only the presence of phone_address is checked, not its value, so any stored address skips
     * the picker and goes straight to connect.
     */
    override operator fun invoke() = if (!runCatching { adapter.isEnabled }.getOrDefault(false)) activity.bluetoothDidNotStayOn(adapter, wireless) else if (activity.getSharedPreferences("diplay", 0).getString("phone_address", null) != null) activity.connect(true, wireless) else activity.choosePhone()
}
