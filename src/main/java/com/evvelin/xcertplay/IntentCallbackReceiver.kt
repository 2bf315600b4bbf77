/*
 * Adapts a lambda into a BroadcastReceiver so callers can register a callback without subclassing.
 */
package com.evvelin.xcertplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands every received intent to [onIntent]. */
class IntentCallbackReceiver(private val onIntent: (Intent) -> Unit) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) = onIntent(intent)
}
