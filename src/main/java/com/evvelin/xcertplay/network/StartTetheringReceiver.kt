/*
 * Stores the delivered result code in the shared int holder, then counts down the latch so a
 * waiting thread can read it.
 */
package com.evvelin.xcertplay.network

import android.os.Bundle
import android.os.ResultReceiver
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class StartTetheringReceiver(
    val code: Ref.IntRef,
    val done: CountDownLatch
) : ResultReceiver(null) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        code.element = resultCode
        done.countDown()
    }
}
