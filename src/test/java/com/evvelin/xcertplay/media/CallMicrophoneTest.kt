package com.evvelin.xcertplay.media

import android.Manifest
import android.media.AudioManager
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.AudioFormat
import com.evvelin.xcertplay.airplay.AudioStreamId
import com.evvelin.xcertplay.airplay.CarPlayMediaEngine
import com.evvelin.xcertplay.airplay.MicrophoneConfig
import io.github.jaredmdobson.concentus.OpusDecoder
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CallMicrophoneTest {
    /**
     * A call stream with a microphone starts as the session's audio callbacks start it: the car's
     * microphone is recorded, encoded and sent to the phone's side as sealed RTP packets of Opus,
     * in hands-free call mode.
     */
    @Test
    fun aCallStreamSendsTheMicrophoneAsOpusPackets() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The car's microphone: a tone, 10 ms at a time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                var i = 0
                while (i + 1 < size) {
                    val s = (8000 * sin(t++ * 0.05)).toInt()
                    b[off + i] = s.toByte()
                    b[off + i + 1] = (s shr 8).toByte()
                    i += 2
                }
                Thread.sleep(10)
                return size
            }
        })
        val phoneSide = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
        val sink = AndroidMediaSink(
            800, 480, false, false, true, 0, 0, Robolectric.buildActivity(CarPlayHostActivity::class.java).get(), 0,
            { _: Int, _: Boolean -> }, 0, { _: String -> }, { _: Boolean -> }, { _: Any? -> }, false, { _: Any? -> },
        )
        val key = ByteArray(32) { it.toByte() }
        val opus = AudioFormat(AudioCodecKind.OPUS, 48000, 1, 100, "telephony")
        val config = MicrophoneConfig("telephony", opus, InetSocketAddress(InetAddress.getLoopbackAddress(), phoneSide.localPort), key)
        val id = AudioStreamId(100, "telephony")
        try {
            AudioStreamCallbacks(CarPlayMediaEngine.AudioMeta(), CarPlayMediaEngine(sink), id, opus, config, null).onStarted(0)
            assertEquals(AudioManager.MODE_IN_CALL, app.getSystemService(AudioManager::class.java)!!.mode)
            assertTrue(sink.microphoneUplinks.containsKey(id))

            val packet = DatagramPacket(ByteArray(2000), 2000)
            phoneSide.receive(packet)
            val data = packet.data.copyOf(packet.length)
            assertEquals(0x80.toByte(), data[0])
            assertEquals(100, data[1].toInt())
            // The phone opens the payload with the stream key: nonce (4 zero bytes, then the 8
            // that follow the tag), timestamp and SSRC as associated data.
            val nonce = ByteArray(4) + data.copyOfRange(data.size - 8, data.size)
            val sealed = data.copyOfRange(12, data.size - 8)
            val cipher = ChaCha20Poly1305().apply { init(false, AEADParameters(KeyParameter(key), 128, nonce, data.copyOfRange(4, 12))) }
            val frame = ByteArray(cipher.getOutputSize(sealed.size))
            val n = cipher.processBytes(sealed, 0, sealed.size, frame, 0)
            val length = n + cipher.doFinal(frame, n)
            // One 20 ms Opus frame at 48 kHz.
            assertEquals(960, OpusDecoder(48000, 1).decode(frame, 0, length, ShortArray(5760), 0, 5760, false))
        } finally {
            sink.onMicrophoneStopped(id)
            sink.close()
            phoneSide.close()
        }
    }
}
