/*
 * Answers one of several controller queries chosen by variant: the result of
 * Ipv6RouteRepair.openAdb, whether to detach before a wired claim, starting the MFi check for the
 * configured target, and three state flags. Callers get the answer as Any? and must know which
 * type their variant returns.
 */
package com.evvelin.xcertplay.orchestration

import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.network.Ipv6RouteRepair
import com.evvelin.xcertplay.network.NetworkAdbPersistence

class ControllerQuery(
    val controller: CarPlayController,
    val variant: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        when (variant) {
            0 -> return Ipv6RouteRepair.openAdb(controller.appContext, false, NetworkAdbPersistence.PORT)
            1 -> {
                val sharedPreferences = controller.appContext.applicationContext
                    .getSharedPreferences("renbedor_wired_usb", 0)
                // Null marks a missing key, so the fallback below can tell it apart from a stored
                // value. For example, property "0" gives false whatever is stored, while no
                // property and a stored false gives false.
                val stored: Boolean? = if (sharedPreferences.contains("pre_claim_detach")) {
                    sharedPreferences.getBoolean("pre_claim_detach", true)
                } else {
                    null
                }
                // The debug property wins over the stored setting; detaching is the default.
                return when (ObjectsCompat.readDebugProperty("debug.renbedor.wired_preclaim")?.trim()) {
                    "1" -> true
                    "0" -> false
                    else -> stored ?: true
                }
            }
            2 -> {
                // LOCAL and REMOTE need no work. USB_CH341 checks only when a host exists. I2C
                // hands the work to the executor, so this call returns at once.
                when (controller.config.mfiTarget) {
                    MfiTarget.LOCAL, MfiTarget.REMOTE -> Unit
                    MfiTarget.USB_CH341 -> {
                        val ch341Host = controller.ch341Host
                        if (ch341Host != null) {
                            controller.checkCh341Mfi(ch341Host)
                        }
                    }
                    MfiTarget.I2C -> controller.executor.execute(ControllerTask(controller, 1))
                }
                return Unit
            }
            3 -> return controller.closed
            // True only when both publications are cleared and bonjourClosing counts no close
            // still in progress; every other variant checks that the Bluetooth stream, socket and
            // csm are all null.
            4 -> return controller.bonjour == null && controller.bonjourIpv6 == null &&
                controller.bonjourClosing.get() == 0
            else -> return controller.bluetoothStream == null && controller.bluetoothSocket == null &&
                controller.csm == null
        }
    }
}
