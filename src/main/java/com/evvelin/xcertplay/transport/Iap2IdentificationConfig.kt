package com.evvelin.xcertplay.transport

/**
 * What the accessory declares in iAP2 identification. Only the members the code reads are here;
 * the two transport components are carried as given (their contents are built by the
 * identification step, which is not in the build yet). A null component is not declared.
 */
data class Iap2IdentificationConfig(
    val vehicleStatusEnabled: Boolean,
    val wireless: Any?,
    val usbHostTransportComponent: Any?,
)
