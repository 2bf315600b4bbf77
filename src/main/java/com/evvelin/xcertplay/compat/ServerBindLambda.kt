/*
 * Carries captured values for one of two two-argument callbacks chosen by classId. A classId of 0
 * binds a ServerSocket for AnyLocalBind.bindServer, and any other value posts an audio preview
 * update to the UI thread.
 */
package com.evvelin.xcertplay.compat

import com.evvelin.xcertplay.AudioChannelPreviewUpdate
import com.evvelin.xcertplay.CarPlayHostActivity
import java.net.InetSocketAddress
import java.net.ServerSocket

/** Two-argument callback selected by [classId]; see [AnyLocalBind.bindServer]. */
class ServerBindLambda(private val captured: Any?, private val capturedInt: Int, private val classId: Int) : (Any?, Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?) {
        when (classId) {
            0 -> {
                val configure = captured as (ServerSocket) -> Unit
                val backlog = capturedInt
                val socket = first as ServerSocket
                val address = second as InetSocketAddress
                // configure runs before bind so that settings on the unbound socket apply. A throw
                // from either step reaches bindFirst, which closes the socket and tries the next
                // address.
                configure(socket)
                socket.bind(address, backlog)
            }
            else -> {
                val host = captured as CarPlayHostActivity
                val gen = capturedInt
                val pid = first as Int
                val generationBump = second as Boolean
                host.runOnUiThread(AudioChannelPreviewUpdate(host, gen, generationBump, pid))
            }
        }
    }
}
