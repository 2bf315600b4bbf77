package com.evvelin.xcertplay.iap2.catalog

/**
 * The iAP2 control messages this app names, with the parameters the code reads or writes. The
 * START_*_UPDATES subscriptions are not listed yet: their message ids are not shown in the tree.
 */
object Iap2Endpoints {

    /** 0x4202: the accessory declares the charging current it offers. */
    @JvmField
    val POWER_SOURCE_UPDATE = Iap2Endpoint(
        0x4202, "PowerSourceUpdate", "Power", Iap2Direction.ACCESSORY_TO_IPHONE, Iap2Confidence.HIGH,
        listOf(
            Iap2FieldSpec(0, "availableCurrentMilliAmps", Iap2WireType.U16, true, false, emptyList<Any>()),
            Iap2FieldSpec(1, "batteryShouldCharge", Iap2WireType.U8, true, false, emptyList<Any>()),
        ),
    )

    /** 0x4e0d: whether wireless CarPlay is available on the phone. */
    @JvmField
    val WIRELESS_CARPLAY_UPDATE = Iap2Endpoint(
        0x4e0d, "WirelessCarPlayUpdate", "CarPlay", Iap2Direction.IPHONE_TO_ACCESSORY, Iap2Confidence.HIGH,
        listOf(Iap2FieldSpec(0, "availability", Iap2WireType.U8, true, false, emptyList<Any>())),
    )

    /** 0x4e0e: the phone's Bluetooth and USB transport identifiers, both optional. */
    @JvmField
    val DEVICE_TRANSPORT_IDENTIFIER = Iap2Endpoint(
        0x4e0e, "DeviceTransportIdentifierNotification", "Transport", Iap2Direction.IPHONE_TO_ACCESSORY,
        Iap2Confidence.HIGH,
        listOf(
            Iap2FieldSpec(0, "bluetoothMac", Iap2WireType.STRING, false, false, emptyList<Any>()),
            Iap2FieldSpec(1, "usbTransportIdentifier", Iap2WireType.STRING, false, false, emptyList<Any>()),
        ),
    )

    /** 0x5703: the hotspot credentials sent in answer to the phone's 0x5702 request. */
    @JvmField
    val ACCESSORY_WIFI_CONFIGURATION = Iap2Endpoint(
        0x5703, "AccessoryWiFiConfiguration", "Wi-Fi", Iap2Direction.ACCESSORY_TO_IPHONE, Iap2Confidence.HIGH,
        listOf(
            Iap2FieldSpec(1, "ssid", Iap2WireType.STRING, true, false, emptyList<Any>()),
            Iap2FieldSpec(2, "passphrase", Iap2WireType.STRING, true, false, emptyList<Any>()),
            Iap2FieldSpec(3, "security", Iap2WireType.U8, true, false, emptyList<Any>()),
            Iap2FieldSpec(4, "channel", Iap2WireType.U8, true, false, emptyList<Any>()),
        ),
    )
}
