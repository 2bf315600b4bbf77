package com.evvelin.xcertplay.transport

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLException

/**
 * TLS over a [BlockingDuplexByteStream] (a lockdown session or service stream), driven by an
 * [SSLEngine] in client mode. [performHandshake] must run before the first [send] or [recv].
 * [recv] returns null on timeout and an empty array once the peer closed the TLS session.
 */
class TlsDuplexChannel(
    private val underlying: BlockingDuplexByteStream,
    private val engine: SSLEngine,
) : BlockingDuplexByteStream {
    private val writeLock = Any()
    private val readLock = Any()
    private val closed = AtomicBoolean(false)

    /** Encrypted bytes received but not yet unwrapped (kept in read mode between calls). */
    private var netIn: ByteBuffer = ByteBuffer.allocate(engine.session.packetBufferSize).apply { flip() }

    /** Decrypted bytes not yet handed to the caller (read mode). */
    private var appIn: ByteBuffer = ByteBuffer.allocate(engine.session.applicationBufferSize).apply { flip() }
    private var peerClosed = false

    /** Runs the handshake, failing after [HANDSHAKE_TIMEOUT_MILLIS]. */
    fun performHandshake() {
        val deadlineNanos = System.nanoTime() + HANDSHAKE_TIMEOUT_MILLIS * 1_000_000L
        engine.beginHandshake()
        synchronized(readLock) {
            synchronized(writeLock) {
                while (true) {
                    when (engine.handshakeStatus) {
                        SSLEngineResult.HandshakeStatus.NEED_WRAP -> wrapAndSend(EMPTY)
                        SSLEngineResult.HandshakeStatus.NEED_UNWRAP,
                        SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN,
                        -> {
                            val status = unwrapOnce(remainingMillis(deadlineNanos))
                            if (peerClosed) throw IphoneUsbException.Protocol("TLS peer closed during the handshake", 0)
                            if (status == null && System.nanoTime() >= deadlineNanos) {
                                throw IphoneUsbException.Protocol("TLS handshake timed out", 3)
                            }
                        }
                        SSLEngineResult.HandshakeStatus.NEED_TASK -> runTasks()
                        SSLEngineResult.HandshakeStatus.FINISHED,
                        SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING,
                        -> return
                        else -> return
                    }
                }
            }
        }
    }

    override fun send(data: ByteArray) {
        if (closed.get()) throw IphoneUsbException.Protocol("TLS channel is closed", 0)
        synchronized(writeLock) {
            val source = ByteBuffer.wrap(data)
            // wrap takes at most one record's worth per call.
            do {
                wrapAndSend(source)
            } while (source.hasRemaining())
        }
    }

    override fun recv(length: Int, timeoutMs: Long): ByteArray? {
        synchronized(readLock) {
            val deadlineNanos = System.nanoTime() + timeoutMs.coerceAtLeast(1L) * 1_000_000L
            while (!appIn.hasRemaining()) {
                if (peerClosed || closed.get()) return ByteArray(0)
                val remaining = remainingMillis(deadlineNanos)
                if (remaining <= 0L) return null
                unwrapOnce(remaining)
                if (engine.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) runTasks()
                // A renegotiation or TLS 1.3 post-handshake message may need an answer.
                if (engine.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    synchronized(writeLock) { wrapAndSend(EMPTY) }
                }
            }
            val out = ByteArray(minOf(length, appIn.remaining()))
            appIn.get(out)
            return out
        }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        try {
            engine.closeOutbound()
            synchronized(writeLock) {
                // Best effort close_notify; the stream is closed whatever happens.
                if (!engine.isOutboundDone) wrapAndSend(EMPTY)
            }
        } catch (_: Exception) {
        } finally {
            underlying.close()
        }
    }

    private fun wrapAndSend(source: ByteBuffer) {
        var netOut = ByteBuffer.allocate(engine.session.packetBufferSize)
        while (true) {
            val result = engine.wrap(source, netOut)
            when (result.status) {
                SSLEngineResult.Status.BUFFER_OVERFLOW ->
                    netOut = ByteBuffer.allocate(netOut.capacity() * 2)
                SSLEngineResult.Status.CLOSED, SSLEngineResult.Status.OK -> {
                    netOut.flip()
                    if (netOut.hasRemaining()) {
                        val bytes = ByteArray(netOut.remaining())
                        netOut.get(bytes)
                        underlying.send(bytes)
                    }
                    if (result.status == SSLEngineResult.Status.CLOSED && source.hasRemaining()) {
                        throw IphoneUsbException.Protocol("TLS session is closed", 0)
                    }
                    return
                }
                else -> throw SSLException("Unexpected TLS wrap status ${result.status}")
            }
        }
    }

    /**
     * Unwraps one step, reading from the stream (up to [timeoutMillis]) when the buffered bytes
     * hold no whole record. Returns null when nothing arrived in time.
     */
    private fun unwrapOnce(timeoutMillis: Long): SSLEngineResult.Status? {
        while (true) {
            if (netIn.hasRemaining()) {
                val target = appIn.compactForWrite()
                val result = try {
                    engine.unwrap(netIn, target)
                } finally {
                    target.flip()
                    appIn = target
                }
                when (result.status) {
                    SSLEngineResult.Status.OK -> return result.status
                    SSLEngineResult.Status.CLOSED -> {
                        peerClosed = true
                        return result.status
                    }
                    SSLEngineResult.Status.BUFFER_OVERFLOW -> {
                        appIn = grow(appIn, engine.session.applicationBufferSize)
                        continue
                    }
                    SSLEngineResult.Status.BUFFER_UNDERFLOW -> {
                        if (netIn.capacity() < engine.session.packetBufferSize) {
                            netIn = grow(netIn, engine.session.packetBufferSize)
                        }
                    }
                    else -> throw SSLException("Unexpected TLS unwrap status ${result.status}")
                }
            }
            // More encrypted bytes are needed.
            val chunk = underlying.recv(engine.session.packetBufferSize, timeoutMillis.coerceAtLeast(1L))
                ?: return null
            if (chunk.isEmpty()) {
                peerClosed = true
                try {
                    engine.closeInbound()
                } catch (_: SSLException) {
                    // The peer closed without close_notify.
                }
                return SSLEngineResult.Status.CLOSED
            }
            netIn = netIn.compactForWrite(chunk.size).apply {
                put(chunk)
                flip()
            }
        }
    }

    private fun runTasks() {
        while (true) {
            val task = engine.delegatedTask ?: return
            task.run()
        }
    }

    /** Moves the unread bytes of a read-mode buffer to the front and returns it in write mode. */
    private fun ByteBuffer.compactForWrite(extra: Int = 0): ByteBuffer {
        val target = if (capacity() - remaining() < extra) ByteBuffer.allocate(remaining() + extra) else null
        return if (target != null) {
            target.put(this)
            target
        } else {
            compact()
            this
        }
    }

    private fun grow(buffer: ByteBuffer, atLeast: Int): ByteBuffer {
        val grown = ByteBuffer.allocate(maxOf(atLeast, buffer.capacity() * 2) + buffer.remaining())
        grown.put(buffer)
        grown.flip()
        return grown
    }

    private fun remainingMillis(deadlineNanos: Long): Long =
        (deadlineNanos - System.nanoTime() + 999_999L) / 1_000_000L

    companion object {
        /** The TLS versions offered to the phone, in order of preference. */
        @JvmField
        val ALLOWED_PROTOCOLS: List<String> = listOf("TLSv1.3", "TLSv1.2")

        private const val HANDSHAKE_TIMEOUT_MILLIS = 10_000L
        private val EMPTY: ByteBuffer = ByteBuffer.allocate(0)
    }
}
