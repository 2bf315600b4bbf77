package com.evvelin.xcertplay.update

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Stands for the update server, another program: a small HTTP server on 127.0.0.1 that serves the
 * files put into [files] (path under [url] to bytes) and answers 404 for anything else. The update
 * base URL setting points at [url].
 */
class UpdateServer : AutoCloseable {
    val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/updates/") { exchange ->
            val body = files[exchange.requestURI.path.removePrefix("/updates/")]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/updates"

    override fun close() = server.stop(0)

    companion object {
        /** An APK made for the test: a zip with a manifest entry and the [extra] entries. */
        fun apk(vararg extra: String): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                (listOf("AndroidManifest.xml") + extra).forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()) }
            }
        }.toByteArray()

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun manifest(versionCode: Int, apk: ByteArray, notes: String = "Faster start") =
            """{"versionCode": $versionCode, "versionName": "$versionCode.0", "apk": "carup-$versionCode.apk",
               "sha256": "${sha256(apk)}", "size": ${apk.size}, "notes": "$notes"}"""
    }
}
