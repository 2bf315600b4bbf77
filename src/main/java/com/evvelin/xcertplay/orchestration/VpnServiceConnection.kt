/*
 * Binds the controller to the local VPN service. On connect, the service is stored and vpnLatch is
 * released for any waiter. On disconnect, the reference is cleared and the controller is failed
 * with a protocol error.
 */
package com.evvelin.xcertplay.orchestration

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.transport.IphoneUsbException

internal class VpnServiceConnection(private val controller: CarPlayController) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        controller.vpnService = (binder as CarPlayVpnService.LocalBinder).service
        controller.vpnLatch.countDown()
    }
    override fun onServiceDisconnected(name: ComponentName?) {
        controller.vpnService = null
        controller.fail(IphoneUsbException.Protocol("CarPlay VPN service disconnected", null))
    }
}
