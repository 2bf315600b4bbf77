/*
 * Declares a closed set of four constants: SYSTEM, P2P, LOCAL_ONLY and OTHER.
 */
package com.evvelin.xcertplay

enum class CarWifiRowMode { SYSTEM, P2P, LOCAL_ONLY, OTHER }
