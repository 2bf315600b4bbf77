/*
 * Holds back-callback state for a ComponentActivity: an enabled flag that starts true, an optional
 * change callback, and a copy-on-write list of cancellables.
 */
package com.evvelin.xcertplay

import androidx.activity.ComponentActivity
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.FunctionReferenceImpl

class OnCreateBackCallback(val activity: ComponentActivity, val classId: Int) {
        var enabledChangedCallback: FunctionReferenceImpl? = null
        var isEnabled: Boolean = true
        val cancellables: CopyOnWriteArrayList<Any> = CopyOnWriteArrayList()
    }
