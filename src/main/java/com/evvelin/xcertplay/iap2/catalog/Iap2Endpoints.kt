package com.evvelin.xcertplay.iap2.catalog

/**
 * The iAP2 control messages this app names, with the parameters the code reads or writes. An
 * endpoint listed without fields is built unchecked (its parameters are laid out by its builder).
 */
object Iap2Endpoints {

    private fun void(id: Int, name: String = "field$id") = Iap2FieldSpec(id, name, Iap2WireType.VOID, false, false, emptyList<Any>())

    private fun message(id: Int, name: String, feature: String, direction: Iap2Direction, fields: List<Iap2FieldSpec> = emptyList()) =
        Iap2Endpoint(id, name, feature, direction, Iap2Confidence.HIGH, fields)

    /** 0x1D00: the phone asks the accessory to identify itself. */
    @JvmField
    val START_IDENTIFICATION = message(0x1D00, "StartIdentification", "Identification", Iap2Direction.IPHONE_TO_ACCESSORY)

    /** 0x1D01: the accessory's identity, the messages it sends and receives, and its components. */
    @JvmField
    val IDENTIFICATION_INFORMATION = message(0x1D01, "IdentificationInformation", "Identification", Iap2Direction.ACCESSORY_TO_IPHONE)

    @JvmField
    val IDENTIFICATION_ACCEPTED = message(0x1D02, "IdentificationAccepted", "Identification", Iap2Direction.IPHONE_TO_ACCESSORY)

    /** 0x1D03: names (as parameter ids) the identification parameters the phone refused. */
    @JvmField
    val IDENTIFICATION_REJECTED = message(0x1D03, "IdentificationRejected", "Identification", Iap2Direction.IPHONE_TO_ACCESSORY)

    @JvmField
    val REQUEST_AUTHENTICATION_CERTIFICATE = message(0xAA00, "RequestAuthenticationCertificate", "Authentication", Iap2Direction.IPHONE_TO_ACCESSORY)

    /** 0xAA01: parameter 0 carries the coprocessor's certificate. */
    @JvmField
    val AUTHENTICATION_CERTIFICATE = message(
        0xAA01, "AuthenticationCertificate", "Authentication", Iap2Direction.ACCESSORY_TO_IPHONE,
        listOf(Iap2FieldSpec(0, "certificate", Iap2WireType.BYTES, true, false, emptyList<Any>())),
    )

    /** 0xAA02: parameter 0 carries the challenge to sign. */
    @JvmField
    val REQUEST_AUTHENTICATION_CHALLENGE_RESPONSE = message(0xAA02, "RequestAuthenticationChallengeResponse", "Authentication", Iap2Direction.IPHONE_TO_ACCESSORY)

    /** 0xAA03: parameter 0 carries the coprocessor's signature of the challenge. */
    @JvmField
    val AUTHENTICATION_RESPONSE = message(
        0xAA03, "AuthenticationResponse", "Authentication", Iap2Direction.ACCESSORY_TO_IPHONE,
        listOf(Iap2FieldSpec(0, "response", Iap2WireType.BYTES, true, false, emptyList<Any>())),
    )

    @JvmField
    val AUTHENTICATION_FAILED = message(0xAA04, "AuthenticationFailed", "Authentication", Iap2Direction.IPHONE_TO_ACCESSORY)

    @JvmField
    val AUTHENTICATION_SUCCEEDED = message(0xAA05, "AuthenticationSucceeded", "Authentication", Iap2Direction.IPHONE_TO_ACCESSORY)

    /** 0x4300: which CarPlay transports the phone offers. */
    @JvmField
    val CARPLAY_AVAILABILITY = message(0x4300, "CarPlayAvailability", "CarPlay", Iap2Direction.IPHONE_TO_ACCESSORY)

    /** 0x4301: where the phone finds the accessory's AirPlay receiver; built by Iap2CarPlayMessages. */
    @JvmField
    val CARPLAY_START_SESSION = message(0x4301, "CarPlayStartSession", "CarPlay", Iap2Direction.ACCESSORY_TO_IPHONE)

    /** 0x5000: now-playing updates for the media item (group 0) and playback (group 1) attributes. */
    @JvmField
    val START_NOW_PLAYING_UPDATES = message(
        0x5000, "StartNowPlayingUpdates", "Media", Iap2Direction.ACCESSORY_TO_IPHONE,
        listOf(
            Iap2FieldSpec(0, "mediaItemAttributes", Iap2WireType.GROUP, false, false, listOf(void(1), void(2), void(13))),
            Iap2FieldSpec(1, "playbackAttributes", Iap2WireType.GROUP, false, false, listOf(void(1), void(2), void(13))),
        ),
    )

    /** 0x5200: turn-by-turn updates for the route-guidance display component named in parameter 0. */
    @JvmField
    val START_ROUTE_GUIDANCE_UPDATES = message(
        0x5200, "StartRouteGuidanceUpdates", "Navigation", Iap2Direction.ACCESSORY_TO_IPHONE,
        listOf(
            Iap2FieldSpec(0, "componentId", Iap2WireType.U16, true, false, emptyList<Any>()),
            void(1, "sourceName"),
            void(2, "sourceSupportsRouteGuidance"),
        ),
    )

    /** 0xAE00: the phone's external-charger, charging-state and charge-level updates. */
    @JvmField
    val START_POWER_UPDATES = message(
        0xAE00, "StartPowerUpdates", "Power", Iap2Direction.ACCESSORY_TO_IPHONE,
        listOf(void(4, "isExternalChargerConnected"), void(5, "batteryChargingState"), void(6, "batteryChargeLevel")),
    )

    /** 0x4157: signal strength and carrier updates. */
    @JvmField
    val START_COMMUNICATIONS_UPDATES = message(
        0x4157, "StartCommunicationsUpdates", "Communications", Iap2Direction.ACCESSORY_TO_IPHONE,
        listOf(void(0, "signalStrength"), void(4, "carrierName"), void(5, "cellularSupported")),
    )

    /** 0x4154: call-state updates. */
    @JvmField
    val START_CALL_STATE_UPDATES = message(
        0x4154, "StartCallStateUpdates", "Communications", Iap2Direction.ACCESSORY_TO_IPHONE,
        listOf(
            void(0, "remoteId"), void(1, "displayName"), void(2, "status"), void(3, "direction"),
            void(4, "callUuid"), void(11, "disconnectReason"),
        ),
    )

    /** 0xFFFA / 0xFFFB / 0xFFFC: the phone starts and stops the accessory's location reports. */
    @JvmField
    val START_LOCATION_INFORMATION = message(0xFFFA, "StartLocationInformation", "Location", Iap2Direction.IPHONE_TO_ACCESSORY)

    @JvmField
    val LOCATION_INFORMATION = message(
        0xFFFB, "LocationInformation", "Location", Iap2Direction.ACCESSORY_TO_IPHONE,
        listOf(Iap2FieldSpec(0, "nmeaSentence", Iap2WireType.STRING, false, true, emptyList<Any>())),
    )

    @JvmField
    val STOP_LOCATION_INFORMATION = message(0xFFFC, "StopLocationInformation", "Location", Iap2Direction.IPHONE_TO_ACCESSORY)

    /** 0xA100 / 0xA101 / 0xA102: the phone starts and stops the accessory's vehicle-status reports. */
    @JvmField
    val START_VEHICLE_STATUS_UPDATES = message(0xA100, "StartVehicleStatusUpdates", "Vehicle", Iap2Direction.IPHONE_TO_ACCESSORY)

    @JvmField
    val VEHICLE_STATUS_UPDATE = message(0xA101, "VehicleStatusUpdate", "Vehicle", Iap2Direction.ACCESSORY_TO_IPHONE)

    @JvmField
    val STOP_VEHICLE_STATUS_UPDATES = message(0xA102, "StopVehicleStatusUpdates", "Vehicle", Iap2Direction.IPHONE_TO_ACCESSORY)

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
