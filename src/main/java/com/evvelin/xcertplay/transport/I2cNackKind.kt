package com.evvelin.xcertplay.transport

/** Why an I2C transaction was refused. */
enum class I2cNackKind {
    INVALID_REQUEST,
    ADDRESS,
    TIMEOUT,
    REMOTE,
    PROTOCOL,
}
