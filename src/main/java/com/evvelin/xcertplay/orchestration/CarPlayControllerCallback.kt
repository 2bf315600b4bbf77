/*
 * Runs one of several callback behaviours, picked by classId, so a single class can serve as the
 * many function-typed listeners the controller passes out. Some branches only forward text to
 * debugLog. Others turn Bonjour events, USB transition results, CH341 open results and pairing
 * waits into controller state changes, status updates or failures. The recovery branches return a
 * Boolean saying whether a given step may run. Each branch casts p1 to the type it expects, so an
 * instance must only receive the argument type that matches its classId, or a ClassCastException
 * is thrown.
 */
package com.evvelin.xcertplay.orchestration

import android.util.Log

import androidx.core.util.ObjectsCompat

import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.network.CarPlayBonjourEvent
import com.evvelin.xcertplay.transport.Ch341I2cTransport
import com.evvelin.xcertplay.transport.Ch341UsbHost
import com.evvelin.xcertplay.transport.I2cTransportException
import com.evvelin.xcertplay.transport.IphoneUsbHost
import com.evvelin.xcertplay.transport.LockdownPairingWait


/**
 * Callbacks that [CarPlayController] hands to its transports and helpers.
 *
 * @param controller Controller the callbacks act on.
 * @param classId Selects which callback this instance performs.
 */
internal class CarPlayControllerCallback(
    private val controller: CarPlayController,
    private val classId: Int,
) : (Any?) -> Any? {
    /**
     * Class 3 and every id above 10 return a Boolean for the recovery step. The other ids return
     * whatever debugLog or onStatus returns, or Unit.
     */
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> controller.debugLog("wireless USB Bluetooth ${p1 as String}", true)
            1 -> controller.debugLog(p1 as String, true)
            2 -> {
                val event = p1 as CarPlayBonjourEvent
                // wirelessResolvedSeen is only ever set to true here, never cleared, so it records
                // that at least one endpoint has resolved.
                if (event is CarPlayBonjourEvent.Resolved) {
                    controller.wirelessResolvedSeen = true
                }
                val description = when (event) {
                    is CarPlayBonjourEvent.Discovery ->
                        "control discovery stage=${event.stage} ipv4=${event.ipv4Count} ipv6=${event.ipv6Count}"
                    is CarPlayBonjourEvent.Resolved -> {
                        // A host containing ':' is logged as IPv6 and anything else as IPv4.
                        val endpoint = event.endpoint
                        "control resolved family=${if (':' in endpoint.host) "IPv6" else "IPv4"} port=${endpoint.port}"
                    }
                    is CarPlayBonjourEvent.Probed -> {
                        // HTTP status code taken from the probe's status line, if any
                        val status = event.statusLine?.let {
                            // "HTTP/1.1 200 OK" and "HTTP/2 404" give 200 and 404. "HTTP/1.1 2000"
                            // fails the check after the code and yields null, which is logged as
                            // none.
                            Regex("^HTTP/\\d(?:\\.\\d)? (\\d{3})(?: |$)").find(it)?.groupValues?.get(1)
                        }
                        "control probe attempts=${event.attempts} status=${status ?: "none"} error=${event.error?.javaClass?.simpleName ?: "none"}"
                    }
                }
                controller.debugLog("wireless bonjour: $description", true)
            }
            3 -> {
                // The when is exhaustive over Step, so a new step will not compile until it gets
                // an answer here.
                when (p1 as WirelessNoTcpRecovery.Step) {
                    WirelessNoTcpRecovery.Step.FAMILY_TOGGLE -> {
                        val strategy = controller.config.wirelessIpStrategy
                        // Toggling the address family only makes sense when both families are in
                        // use on the AP backend and the strategy does not pin a single family.
                        controller.wirelessDualFamily &&
                            controller.wirelessApBackend &&
                            strategy != WirelessIpStrategy.IPV4_ONLY &&
                            strategy != WirelessIpStrategy.IPV6_LINK_LOCAL
                    }
                    WirelessNoTcpRecovery.Step.IAP2_RESEND -> controller.wirelessControl?.looping == true
                    WirelessNoTcpRecovery.Step.WIFI_BOUNCE -> when (controller.linkModeInUse) {
                        WirelessHotspotMode.WIFI_P2P -> true
                        // In MANUAL mode the Wi-Fi bounce is only allowed when SDK_INT is below
                        // 26.
                        WirelessHotspotMode.MANUAL -> RealApi.SDK_INT < 26
                        else -> false
                    }
                    WirelessNoTcpRecovery.Step.BLUETOOTH_CYCLE -> controller.wirelessControl?.looping == true
                }
            }
            4 -> controller.debugLog("iAP tunnel ${p1 as String}", true)
            5 -> controller.debugLog(p1 as String, true)
            6 -> {
                when (val res = p1 as IphoneUsbHost.TransitionResult) {
                    IphoneUsbHost.TransitionResult.ReenumerationRequested -> {
                        controller.onStatus(CarPlayStatus.WaitingForReenumeration)
                        // Incrementing the counter gives each posted check its own generation, so
                        // it can be told apart from checks posted by earlier re-enumerations.
                        val generation = controller.reenumerationWatchGeneration.incrementAndGet()
                        // The counterpart check runs on the main handler 10000 ms later.
                        controller.mainHandler.postDelayed({ controller.detectTransportCounterpart(generation) }, 10_000L)
                    }
                    is IphoneUsbHost.TransitionResult.Failed -> controller.fail(res.error)
                }
                // Unit makes the block yield Unit whichever result arrived.
                Unit
            }
            7 -> {
                when (val result = p1 as Ch341UsbHost.OpenResult) {
                    is Ch341UsbHost.OpenResult.Connected -> {
                        val session = result.session
                        // If the controller closed or left the MFI phase while the open was
                        // pending, the session is closed and nothing else happens.
                        if (controller.closed || controller.phase != CarPlayController.Phase.MFI) {
                            session.close()
                        } else try {
                            val transport = Ch341I2cTransport(session)
                            val client = ObjectsCompat.scan(transport)
                            // Every candidate address is probed and logged in hex, so address 16
                            // prints as 0x10. associateWith keeps the candidates' order.
                            val probes = controller.mfiCandidateAddresses.associateWith { CarPlayController.probeMfiCandidate(transport, it) }
                            probes.forEach { (address, probe) -> controller.debugLog("mfi probe address=0x${address.toString(16)} ${probe.describe()}", true) }
                            // The chosen coprocessor and the USB session are stored together in
                            // mfiSession before MfiReady is reported and the phone stage starts.
                            controller.preferCertificateBearingAddress(client, transport, probes).apply {
                                controller.debugLog("mfi coprocessor address=0x${address7Bit.toString(16)} protocolMajor=${protocolMajor()}", true)
                                controller.mfiSession = MfiSession(this, session)
                            }
                            controller.debugLog("mfi CH341 session ready", true)
                            controller.onStatus(CarPlayStatus.MfiReady)
                            controller.startPhone()
                        } catch (error: MfiCoprocessorNotFoundException) {
                            controller.debugLog("mfi CH341 discovery failed: ${error.message}", true)
                            Log.w("xcertplay-usb", error.message ?: "MFi discovery failed")
                            session.close()
                            controller.waitForMfi()
                        } catch (error: Throwable) {
                            session.close()
                            controller.fail(error)
                        }
                    }
                    is Ch341UsbHost.OpenResult.Failed -> if (result.error is I2cTransportException.DeviceUnavailable) {
                        controller.waitForMfi()
                    } else {
                        controller.fail(result.error)
                    }
                }
                Unit
            }
            8 -> controller.debugLog("wired ${p1 as String}", true)
            9 -> controller.debugLog(p1 as String, true)
            10 -> controller.onStatus(
                when (p1 as LockdownPairingWait) {
                    LockdownPairingWait.TRUST -> CarPlayStatus.WaitingForIphoneTrust
                    LockdownPairingWait.UNLOCK -> CarPlayStatus.WaitingForIphoneUnlock
                },
            )
            else -> when (p1 as WiredNoTcpRecovery.Step) {
                // Reattaching needs both a looping wired control and an attached service.
                // Re-identifying USB is always allowed.
                WiredNoTcpRecovery.Step.REATTACH_NCM_VPN -> controller.wiredControl?.looping == true && controller.wiredAttachedService != null
                WiredNoTcpRecovery.Step.RESEND_4301 -> controller.wiredControl?.looping == true
                WiredNoTcpRecovery.Step.REIDENTIFY_USB -> true
            }
        }
    }

}
