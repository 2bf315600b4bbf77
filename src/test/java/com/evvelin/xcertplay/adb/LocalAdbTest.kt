/*
 * Runs LocalAdb against a loopback adbd played by a thread that accepts one connection and scripts
 * the handshake: it expects CNXN, sends an AUTH token, checks the returned RSA signature, then
 * answers the shell OPEN with OKAY, the output and CLSE. signatureValid is written on that thread
 * and read only after join, which makes the write visible to the test thread.
 */
package com.evvelin.xcertplay.adb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.DataInputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.Signature
import kotlin.concurrent.thread

/** A loopback adbd that asks for a signed token, then answers one shell service. */
class LocalAdbTest {
    private fun write(out: OutputStream, command: Int, arg0: Int, arg1: Int, payload: ByteArray) {
        // The header is 24 bytes, little-endian: command, arg0, arg1, payload length, a zero
        // field, and the bitwise inverse of command. For example, "hi\n" gives a 27-byte message.
        val b = ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size).putInt(0).putInt(command.inv()).put(payload)
        out.write(b.array())
    }

    private fun read(input: DataInputStream): Triple<Int, Int, ByteArray> {
        val head = ByteArray(24).also { input.readFully(it) }
        val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        val command = b.getInt(0)
        // Only the command, arg0 and payload are returned. The payload length is read from offset
        // 12, and readFully throws EOFException if the stream ends short.
        return Triple(command, b.getInt(4), ByteArray(b.getInt(12)).also { input.readFully(it) })
    }

    @Test
    fun signsTheTokenAndRunsAShellCommand() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // The token is 20 bytes, 0 to 19, which is the length of a SHA-1 digest.
        val token = ByteArray(20) { it.toByte() }
        var signatureValid = false
        // Port 0 lets the system pick a free port. The backlog is 1 and only loopback is bound.
        ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { server ->
            val adbd = thread {
                server.accept().use { s ->
                    val input = DataInputStream(s.getInputStream())
                    val out = s.getOutputStream()
                    assertEquals(0x4e584e43, read(input).first) // CNXN
                    write(out, 0x48545541, 1, 0, token) // AUTH token
                    val signed = read(input)
                    signatureValid = Signature.getInstance("NONEwithRSA").run {
                        // NONEwithRSA applies PKCS#1 padding without hashing. Verifying over the
                        // SHA-1 DigestInfo prefix plus the token therefore checks that the client
                        // signed the token as if it were a SHA-1 hash.
                        initVerify(keys.public); update(AdbKeys.SHA1_DIGEST_INFO + token); verify(signed.third)
                    }
                    write(out, 0x4e584e43, 0x01000000, 262144, "device::\u0000".toByteArray())
                    val open = read(input) // OPEN
                    assertEquals("shell:echo hi\u0000", String(open.third))
                    // arg1 echoes the client's stream id from OPEN's arg0, and 7 serves as this
                    // side's id.
                    write(out, 0x59414b4f, 7, open.second, ByteArray(0)) // OKAY
                    write(out, 0x45545257, 7, open.second, "hi\n".toByteArray()) // WRTE
                    read(input) // OKAY for the data
                    write(out, 0x45534c43, 7, open.second, ByteArray(0)) // CLSE
                    read(input) // CLSE answer
                }
            }
            LocalAdb(keys, server.localPort, 0).use { adb ->
                assertEquals(LocalAdb.Access.READY, adb.connect(false))
                // The device sent "hi\n", so the result shows that shell drops the trailing
                // newline.
                assertEquals("hi", adb.shell("echo hi"))
            }
            // A failed assertion inside the thread only ends that thread and does not fail the
            // test. The 5-second cap keeps a stuck fake from hanging the run.
            adbd.join(5000)
        }
        assertTrue(signatureValid)
    }
}
