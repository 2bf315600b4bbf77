// Stand-in for the head unit's own ADB daemon (adbd), which adb/LocalAdb reaches on the loopback
// address (127.0.0.1, port 5555 on a head unit). This host has no adbd: this one listens on the
// loopback address only, on the port it is given (0 picks a free one, which tests use), answers
// the connection handshake (CNXN, then AUTH with a token: a signature from a trusted key, or a
// public key when approval is granted) and the `shell:` service. It runs none of the commands:
// each one is answered by the given shell function (by default an unprivileged shell that
// refuses everything but `id`). `root:` is refused as on a production build.
package com.evvelin.xcertplay.adb

import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature

class LoopbackAdbDaemon(
    /** Keys whose token signature is accepted without approval. */
    private val trustedKeys: List<PublicKey>,
    /** Whether a public key sent for approval is accepted (the person tapping Allow). */
    private val approve: Boolean = false,
    /** Answers one shell command with its output. */
    private val shell: (String) -> String = ::unprivilegedShell,
) : Closeable {

    private val server = ServerSocket()
    private val random = SecureRandom()

    /** The loopback port the daemon listens on. */
    val port: Int get() = server.localPort

    /** Commands the shell service was asked to run, in order. */
    val commands: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    fun start(port: Int = 0): LoopbackAdbDaemon {
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        Thread({
            while (!server.isClosed) {
                val client = try { server.accept() } catch (_: IOException) { break }
                Thread({ client.use { serve(it) } }, "adbd-stand-in-client").apply { isDaemon = true }.start()
            }
        }, "adbd-stand-in").apply { isDaemon = true }.start()
        return this
    }

    override fun close() {
        runCatching { server.close() }
    }

    private class Packet(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        try {
            if (read(input).command != CNXN) return
            val token = ByteArray(20).also(random::nextBytes)
            send(output, AUTH, 1, 0, token)
            var connected = false
            while (!connected) {
                val auth = read(input)
                if (auth.command != AUTH) return
                connected = when (auth.arg0) {
                    2 -> trustedKeys.any { verifies(it, token, auth.payload) }
                    3 -> approve
                    else -> false
                }
                // An unknown signature is answered with a fresh token request, as adbd does.
                if (!connected && auth.arg0 == 2) send(output, AUTH, 1, 0, token)
                if (!connected && auth.arg0 == 3) return
            }
            send(output, CNXN, 0x01000000, 262144, "device::ro.product.name=stand-in;\u0000".toByteArray())
            var nextId = 1
            while (true) {
                val packet = read(input)
                if (packet.command != OPEN) continue
                val localId = nextId++
                val service = String(packet.payload, Charsets.UTF_8).trimEnd('\u0000')
                val reply = when {
                    service.startsWith("shell:") -> service.removePrefix("shell:").let { command ->
                        commands += command
                        shell(command)
                    }
                    service == "root:" -> "adbd cannot run as root in production builds\n"
                    else -> null
                }
                if (reply == null) {
                    send(output, CLSE, 0, packet.arg0, ByteArray(0))
                    continue
                }
                send(output, OKAY, localId, packet.arg0, ByteArray(0))
                if (reply.isNotEmpty()) {
                    send(output, WRTE, localId, packet.arg0, reply.toByteArray(Charsets.UTF_8))
                    // The client acknowledges each write before the stream closes.
                    read(input)
                }
                send(output, CLSE, localId, packet.arg0, ByteArray(0))
            }
        } catch (_: IOException) {
            // The client went away.
        }
    }

    private fun verifies(key: PublicKey, token: ByteArray, signature: ByteArray): Boolean = runCatching {
        Signature.getInstance("NONEwithRSA").run {
            initVerify(key)
            update(AdbKeys.SHA1_DIGEST_INFO + token)
            verify(signature)
        }
    }.getOrDefault(false)

    private fun read(input: InputStream): Packet {
        val head = readFully(input, 24)
        val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        val command = b.int
        val arg0 = b.int
        val arg1 = b.int
        val length = b.int
        b.int
        if (b.int != command.inv() || length < 0 || length > 262144) throw IOException("bad ADB header")
        return Packet(command, arg0, arg1, readFully(input, length))
    }

    private fun readFully(input: InputStream, size: Int): ByteArray {
        val bytes = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val n = input.read(bytes, offset, size - offset)
            if (n < 0) throw EOFException("ADB stream ended")
            offset += n
        }
        return bytes
    }

    private fun send(output: OutputStream, command: Int, arg0: Int, arg1: Int, payload: ByteArray) {
        val b = ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
        b.putInt(payload.sumOf { it.toInt() and 0xff })
        b.putInt(command.inv())
        b.put(payload)
        output.write(b.array())
        output.flush()
    }

    companion object {
        private const val CNXN = 0x4e584e43
        private const val AUTH = 0x48545541
        private const val OPEN = 0x4e45504f
        private const val OKAY = 0x59414b4f
        private const val WRTE = 0x45545257
        private const val CLSE = 0x45534c43

        /**
         * A shell without root: `id` names the shell user; every other command is refused, and a
         * trailing `echo FA_RC=$?` reports exit code 1.
         */
        @JvmStatic
        fun unprivilegedShell(command: String): String {
            if (command == "id") return "uid=2000(shell) gid=2000(shell) groups=2000(shell)"
            val rc = if (command.contains("echo FA_RC=")) "\nFA_RC=1" else ""
            return "/system/bin/sh: ${command.substringBefore(';').trim()}: Permission denied$rc"
        }
    }
}
