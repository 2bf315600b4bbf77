/*
 * Runs one controller job on an executor thread, chosen by variant. Variant 0 runs the connection
 * stack and hands any throwable to fail. Any other variant runs only while the controller is open
 * and in the MFI phase. It walks the /dev I2C buses, probes the controller's candidate addresses
 * on each, and stores the first working MfiSession on the controller. Only then does it report
 * MfiReady and call startPhone.
 */
package com.evvelin.xcertplay.orchestration

import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.transport.I2cTransportException
import com.evvelin.xcertplay.transport.LinuxI2cTransport
import com.evvelin.xcertplay.transport.UsbBluetoothHci
import java.io.File

/**
 * Work the controller runs on its executor; [variant] picks it. 0 starts the connection stack,
 * 1 opens the MFi coprocessor on the head unit's own I2C bus.
 */
class ControllerTask(
    val controller: CarPlayController,
    val variant: Int,
) : Runnable {

    override fun run() {
        when (variant) {
            0 -> try {
                controller.runStack()
            } catch (error: Throwable) {
                controller.fail(error)
            }
            else -> {
                // A task that finds the controller closed or past the MFI phase returns without
                // reporting a failure.
                if (controller.closed || controller.phase != CarPlayController.Phase.MFI) return
                // Buses sort by their number, so i2c-2 comes before i2c-10, and a name with no
                // number after "i2c-" sorts last.
                try {
                    // Each /dev/i2c-N bus is tried in order until one holds a coprocessor with a
                    // readable certificate.
                    val buses = (File("/dev").listFiles() ?: emptyArray())
                        .filter { LinuxI2cTransport.I2C_DEVICE_PATH.matches(it.path) }
                        .sortedBy { it.name.substringAfter("i2c-").toIntOrNull() ?: Int.MAX_VALUE }
                    // With no buses this error is thrown; otherwise each failing bus replaces it,
                    // so the last bus's error is the one reported.
                    var failure: Throwable = MfiCoprocessorNotFoundException("no /dev/i2c-N bus is present")
                    for (bus in buses) {
                        // Closing the controller stops the scan between buses, again without
                        // calling fail.
                        if (controller.closed) return
                        val transport = try {
                            UsbBluetoothHci.open(bus.path)
                        } catch (error: I2cTransportException) {
                            controller.debugLog("mfi ${bus.path} not opened: ${error.message}", true)
                            failure = error
                            continue
                        }
                        try {
                            val client = ObjectsCompat.scan(transport)
                            val probes = controller.mfiCandidateAddresses.associateWith {
                                CarPlayController.probeMfiCandidate(transport, it)
                            }
                            probes.forEach { (address, probe) ->
                                controller.debugLog("mfi probe ${bus.path} address=0x${address.toString(16)} ${probe.describe()}", true)
                            }
                            val chosen = controller.preferCertificateBearingAddress(client, transport, probes)
                            controller.debugLog(
                                "mfi coprocessor ${bus.path} address=0x${chosen.address7Bit.toString(16)} protocolMajor=${chosen.protocolMajor()}",
                                true,
                            )
                            // The first bus that yields a chosen coprocessor ends the scan, and
                            // the open transport now belongs to the session.
                            controller.mfiSession = MfiSession(chosen, transport)
                            break
                        } catch (error: Throwable) {
                            // Any error after opening closes the transport, and a close error is
                            // dropped so the probe error is kept.
                            runCatching { transport.close() }
                            failure = error
                        }
                    }
                    if (controller.mfiSession == null) throw failure
                    controller.onStatus(CarPlayStatus.MfiReady)
                    controller.startPhone()
                } catch (error: MfiCoprocessorNotFoundException) {
                    controller.debugLog("mfi I2C discovery failed: ${error.message}", true)
                    controller.fail(error)
                } catch (error: Throwable) {
                    controller.fail(error)
                }
            }
        }
    }
}
