package com.evvelin.xcertplay.transport

import android.os.Build
import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import java.util.Locale

/**
 * What the accessory declares in iAP2 identification (Ch341DeviceMatcher.identify builds the
 * message). [wireless] and [usbHostTransportComponent] fill the Bluetooth and USB-host transport
 * component groups (P2pOwnershipExternalSyntheticLambda0 id 29 is the USB-host one); a null
 * component is not declared. The identity strings default to this head unit's build.
 */
data class Iap2IdentificationConfig(
    val vehicleStatusEnabled: Boolean,
    val wireless: ((Iap2BodyBuilder) -> Any?)?,
    val usbHostTransportComponent: ((Iap2BodyBuilder) -> Any?)?,
    val name: String = Build.MODEL ?: "Head unit",
    val modelIdentifier: String = Build.MODEL ?: "Head unit",
    val manufacturer: String = Build.MANUFACTURER ?: "unknown",
    val serialNumber: String = Build.ID ?: "0",
    val firmwareVersion: String = Build.VERSION.RELEASE ?: "0",
    val hardwareVersion: String = Build.HARDWARE ?: "0",
    val language: String = Locale.getDefault().language.ifEmpty { "en" },
)
