package com.evvelin.xcertplay.airplay

/** The pairing identity advertised in the TXT record: its id and its public key. */
class AirPlayIdentity(
    val pairingId: String,
    val publicKey: ByteArray,
)
