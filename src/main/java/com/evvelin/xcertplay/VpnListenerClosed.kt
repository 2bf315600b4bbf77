package com.evvelin.xcertplay

import com.evvelin.xcertplay.network.CarPlayVpnService

/**
 * True when there is no VPN service, or its AirPlay listener is closed and its accept thread has
 * ended: the "listener-closed" teardown checkpoint of a wireless restart.
 */
fun CarPlayVpnService?.awaitAirPlayListenerClosed(): Boolean = this == null || airPlayListenerClosed()
