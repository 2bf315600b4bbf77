/*
 * Wraps a CarKit service stream as a blocking duplex stream, passing data through unchanged and
 * logging a summary of each outgoing message and each received block.
 */
package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import com.evvelin.xcertplay.transport.LockdownCarKitClient

internal class TracedCarkitStream(
    private val controller: CarPlayController,
    private val carkit: LockdownCarKitClient.CarkitServiceStream
) : BlockingDuplexByteStream {
    override fun send(bytes: ByteArray) {
        controller.debugLog("wired link TX begin ${wireSummary(bytes)}", urgent = true)
        // Forward in chunks of at most 256 bytes.
        var offset = 0
        while (offset < bytes.size) {
            val end = minOf(offset + 256, bytes.size)
            // Each chunk is copied into its own array, so a 600-byte message goes out as 256, 256
            // and 88 bytes. An empty message sends nothing, but both log lines are still written.
            carkit.send(bytes.copyOfRange(offset, end))
            offset = end
        }
        controller.debugLog("wired link TX completed bytes=${bytes.size}", urgent = true)
    }
    /**
     * Only reads that return data are logged.
     */
    override fun recv(size: Int, timeoutMillis: Long): ByteArray? = carkit.recv(size, timeoutMillis)?.also {
        controller.debugLog("wired link RX ${wireSummary(it)}", urgent = true)
    }
    override fun close() { carkit.close() }
}
