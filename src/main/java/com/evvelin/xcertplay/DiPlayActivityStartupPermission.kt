/*
 * Pairs a list of permission names with an integer reason value.
 */
package com.evvelin.xcertplay

class StartupPermission(
    val permissions: List<String>,
    val reason: Int
)
