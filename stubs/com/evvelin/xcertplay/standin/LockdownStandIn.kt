// Stand-in for the iPhone's lockdown service (port 62078 behind usbmux), as the app's
// transport/LockdownPairingClient and LockdownCarKitClient talk to it. Messages are a 32-bit
// big-endian length and an XML property list. It answers QueryType, GetValue (DevicePublicKey from
// its own RSA key, WiFiAddress), SetValue, Pair (after the answers a test queues, such as the trust
// dialog still pending), StartSession (only for the host that paired; then TLS as the server with
// the pair record's device certificate and its own key) and StartService (the port a test named for
// the service). No phone is here: each connection is a loopback socket pair, one end given to
// usbmux, the other read by this stand-in. It decides nothing for the app.
package com.evvelin.xcertplay.standin

import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import javax.xml.parsers.DocumentBuilderFactory

class LockdownStandIn(mux: UsbMuxStandIn, private val services: Map<String, Int>) {
    /** The phone's own key: its public half is DevicePublicKey, its private half serves TLS. */
    val deviceKeys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** Errors answered to Pair, one a request, before the phone accepts (e.g. the trust dialog). */
    val pairAnswers: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Every request the host made, by its Request name, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** What ended a connection other than the host closing it (a message this stand-in cannot read). */
    @Volatile var failure: Throwable? = null

    @Volatile private var pairedHostId: String? = null
    @Volatile private var deviceCertificatePem: ByteArray? = null

    init {
        mux.listen(PORT) { connection() }
    }

    /** One lockdown connection: the returned end goes to usbmux; this stand-in serves the other. */
    private fun connection(): BlockingDuplexByteStream {
        val app: Socket
        val phone: Socket
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            app = Socket(InetAddress.getLoopbackAddress(), server.localPort)
            phone = server.accept()
        }
        Thread({ runCatching { serve(phone) }.onFailure { failure = it }; runCatching { phone.close() } }, "lockdown-stand-in").apply { isDaemon = true }.start()
        return object : BlockingDuplexByteStream {
            override fun send(data: ByteArray) = app.getOutputStream().run { write(data); flush() }

            override fun recv(length: Int, timeoutMs: Long): ByteArray? = try {
                app.soTimeout = timeoutMs.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
                val buffer = ByteArray(length)
                val count = app.getInputStream().read(buffer)
                if (count < 0) ByteArray(0) else buffer.copyOf(count)
            } catch (_: SocketTimeoutException) {
                null
            } catch (_: IOException) {
                ByteArray(0)
            }

            override fun close() = app.close()
        }
    }

    private fun serve(socket: Socket) {
        var input: InputStream = socket.getInputStream()
        var output: OutputStream = socket.getOutputStream()
        while (true) {
            val message = read(input) ?: return
            val request = message["Request"] as? String ?: ""
            requests.add(request)
            when (request) {
                "QueryType" -> write(output, mapOf("Request" to request, "Type" to "com.apple.mobile.lockdown"))
                "GetValue" -> write(output, when (message["Key"]) {
                    "DevicePublicKey" -> mapOf("Request" to request, "Value" to devicePublicKeyPem())
                    "WiFiAddress" -> mapOf("Request" to request, "Value" to WIFI_ADDRESS)
                    else -> mapOf("Request" to request, "Error" to "MissingValue")
                })
                "SetValue" -> write(output, mapOf("Request" to request))
                "Pair" -> {
                    val pending = synchronized(pairAnswers) { if (pairAnswers.isEmpty()) null else pairAnswers.removeAt(0) }
                    if (pending != null) {
                        write(output, mapOf("Request" to request, "Error" to pending))
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        val record = message["PairRecord"] as Map<String, Any>
                        deviceCertificatePem = record["DeviceCertificate"] as ByteArray
                        pairedHostId = record["HostID"] as String
                        write(output, mapOf("Request" to request))
                    }
                }
                "StartSession" -> {
                    if (pairedHostId == null || message["HostID"] != pairedHostId) {
                        write(output, mapOf("Request" to request, "Error" to "InvalidHostID"))
                        continue
                    }
                    write(output, mapOf("Request" to request, "SessionID" to "STANDIN-SESSION", "EnableSessionSSL" to true))
                    val tls = tls().socketFactory.createSocket(socket, "localhost", socket.port, true) as SSLSocket
                    tls.useClientMode = false
                    tls.needClientAuth = true
                    tls.startHandshake()
                    input = tls.inputStream
                    output = tls.outputStream
                }
                "StartService" -> {
                    val port = services[message["Service"]]
                    write(output, if (port == null) {
                        mapOf("Request" to request, "Error" to "InvalidService")
                    } else {
                        mapOf("Request" to request, "Service" to message["Service"]!!, "Port" to port.toLong(), "EnableServiceSSL" to false)
                    })
                }
                else -> write(output, mapOf("Request" to request, "Error" to "InvalidRequest"))
            }
        }
    }

    private fun devicePublicKeyPem(): ByteArray {
        val pkcs1 = SubjectPublicKeyInfo.getInstance(deviceKeys.public.encoded).parsePublicKey().encoded
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(pkcs1)
        return "-----BEGIN RSA PUBLIC KEY-----\n$body\n-----END RSA PUBLIC KEY-----\n".toByteArray()
    }

    /** The phone's TLS: the device certificate the host paired with, over the phone's own key. */
    private fun tls(): SSLContext {
        val certificate = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(deviceCertificatePem))
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setKeyEntry("device", deviceKeys.private, CharArray(0), arrayOf(certificate))
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }.keyManagers
        val anyHost = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        return SSLContext.getInstance("TLS").apply { init(keys, arrayOf(anyHost), null) }
    }

    private fun read(input: InputStream): Map<String, Any>? {
        val data = DataInputStream(input)
        val body = try {
            ByteArray(data.readInt()).also { data.readFully(it) }
        } catch (_: IOException) {
            return null
        }
        // The plist's DOCTYPE names Apple's DTD: it is never fetched.
        val factory = DocumentBuilderFactory.newInstance()
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(body))
        @Suppress("UNCHECKED_CAST")
        return value(elements(document.documentElement).first()) as Map<String, Any>
    }

    private fun elements(parent: Element): List<Element> {
        val children = parent.childNodes
        return (0 until children.length).mapNotNull { children.item(it) as? Element }
    }

    private fun value(element: Element): Any = when (element.tagName) {
        "dict" -> elements(element).chunked(2).associate { (key, value) -> key.textContent to value(value) }
        "string" -> element.textContent
        "data" -> Base64.getMimeDecoder().decode(element.textContent.trim())
        "integer" -> element.textContent.trim().toLong()
        "true" -> true
        "false" -> false
        else -> throw IOException("plist type ${element.tagName} not known to the stand-in")
    }

    private fun write(output: OutputStream, message: Map<String, Any>) {
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n")
        xml(xml, message)
        xml.append("</plist>\n")
        val bytes = xml.toString().toByteArray()
        DataOutputStream(output).apply { writeInt(bytes.size); write(bytes); flush() }
    }

    private fun xml(out: StringBuilder, value: Any) {
        when (value) {
            is Map<*, *> -> {
                out.append("<dict>\n")
                value.forEach { (key, item) -> out.append("<key>").append(key).append("</key>\n"); xml(out, item!!) }
                out.append("</dict>\n")
            }
            is String -> out.append("<string>").append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</string>\n")
            is ByteArray -> out.append("<data>").append(Base64.getEncoder().encodeToString(value)).append("</data>\n")
            is Long -> out.append("<integer>").append(value).append("</integer>\n")
            is Boolean -> out.append(if (value) "<true/>\n" else "<false/>\n")
        }
    }

    companion object {
        const val PORT = 62078
        const val WIFI_ADDRESS = "02:1a:11:3c:5d:7f"
    }
}
