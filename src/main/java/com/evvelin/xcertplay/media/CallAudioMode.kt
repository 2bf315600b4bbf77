package com.evvelin.xcertplay.media

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.usbbt.DataElement
import com.evvelin.xcertplay.usbbt.L2capChannelHandler
import com.evvelin.xcertplay.usbbt.L2capLayer
import com.evvelin.xcertplay.usbbt.PreferencesLinkKeyStore
import com.evvelin.xcertplay.usbbt.SdpRfcommChannelQuery
import com.evvelin.xcertplay.usbbt.decode
import com.evvelin.xcertplay.usbbt.searchAttributeRequest
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Hands-free call audio routing, held while at least one user key is acquired.
 *
 * The previous AudioManager mode and speaker state are persisted before the override, so they can
 * still be restored when the in-memory copy was lost. The same class also serves as the L2CAP
 * handler of an SDP query that looks up an RFCOMM channel.
 */
class CallAudioMode : L2capChannelHandler {
    /**
     * Each constructor sets a different subset of these fields. Audio calls on a query-built
     * instance, or query callbacks on an audio-built one, throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var audioManager: AudioManager
    private lateinit var store: PreferencesLinkKeyStore
    private lateinit var report: (String) -> Unit
    private lateinit var query: SdpRfcommChannelQuery
    private lateinit var queryChannel: L2capLayer.Channel
    private val users = mutableSetOf<String>()
    private var previous: Pair<Int, Boolean>? = null
    private var done = false
    private val buffer = ByteArrayOutputStream()
    private var fragments = 0

    constructor(
        context: Context,
        audioManager: AudioManager,
        store: PreferencesLinkKeyStore,
        report: (String) -> Unit,
    ) {
        this.context = context
        this.audioManager = audioManager
        this.store = store
        this.report = report
    }

    constructor(query: SdpRfcommChannelQuery, channel: L2capLayer.Channel) {
        this.query = query
        queryChannel = channel
    }

    @Synchronized
    fun acquire(key: String) {
        // Only the change from no keys to one key saves state and switches mode; later keys just
        // join the set.
        if (key !in users && users.add(key) && users.size == 1) {
            // On failure the key stays registered, so a later release still runs restore with
            // whatever was saved.
            try {
                // Capture state before changing it.
                val oldMode = audioManager.mode
                val oldSpeaker = audioManager.isSpeakerphoneOn
                val hasEarpiece = hasEarpiece(context, audioManager)
                // Commit rather than apply: this is the durable record of the original state.
                store.prefs.edit()
                    .putInt("mode", oldMode)
                    .putBoolean("speaker", oldSpeaker)
                    .commit()
                previous = oldMode to oldSpeaker
                // The original state is committed before this line, so a process death from here
                // on still leaves it on disk for restore.
                audioManager.mode = AudioManager.MODE_IN_CALL
                // The speaker is forced on only when an earpiece exists, so in-call audio plays
                // hands-free instead of through the earpiece.
                if (hasEarpiece) audioManager.isSpeakerphoneOn = true
                report(
                    "Audio: call hands-free on previousMode=$oldMode previousSpeaker=$oldSpeaker " +
                        "earpiece=$hasEarpiece mode=${audioManager.mode} " +
                        "speaker=${audioManager.isSpeakerphoneOn}",
                )
            } catch (t: RuntimeException) {
                report("Audio: call hands-free could not be set: ${t.javaClass.simpleName}")
            }
        }
    }

    @Synchronized
    fun release(key: String) {
        // Unknown keys are ignored; restore runs only when the last key leaves.
        if (key in users && users.remove(key) && users.isEmpty()) restore("call ended")
    }

    @Synchronized
    fun releaseAll() {
        val hadUsers = users.isNotEmpty()
        users.clear()
        // With no users, stored state is left untouched.
        if (hadUsers) restore("session closed")
    }

    /**
     * Puts back the audio settings saved by a run that ended while a call was active. Only when
     * nothing holds the mode now, so a call that is live is not overwritten.
     */
    @Synchronized
    fun restoreLeftover() {
        if (users.isNotEmpty()) return
        val saved = store.load() ?: return
        previous = saved
        restore("previous run ended during a call")
    }

    private fun restore(reason: String) {
        // The in-memory copy wins; the stored copy covers the case where it was lost.
        val state = previous ?: store.load()
        previous = null
        // Clear the durable copy first so no future code path can double-apply the same snapshot.
        store.prefs.edit().clear().commit()
        // With nothing saved, the current mode and speaker are left as they are.
        if (state == null) return

        val (oldMode, oldSpeaker) = state
        try {
            val currentMode = audioManager.mode
            // Restore only the state this process changed. MODE_NORMAL is valid as captured
            // pre-existing state; other modes belong to something else and must be left alone.
            if (currentMode != AudioManager.MODE_IN_CALL && currentMode != AudioManager.MODE_NORMAL) {
                report("Audio: call hands-free left as is ($reason): mode=$currentMode belongs to another call")
                return
            }
            if (audioManager.isSpeakerphoneOn != oldSpeaker) audioManager.isSpeakerphoneOn = oldSpeaker
            // The mode is written back only while still MODE_IN_CALL. Under MODE_NORMAL only the
            // speaker is restored.
            if (currentMode == AudioManager.MODE_IN_CALL) audioManager.mode = oldMode
            report("Audio: call hands-free off ($reason) mode=${audioManager.mode} speaker=${audioManager.isSpeakerphoneOn}")
        } catch (t: RuntimeException) {
            // The preference copy is already gone, so crash recovery will not retry this too.
            report("Audio: call hands-free could not be undone ($reason): ${t.javaClass.simpleName}")
        }
    }

    /** Splits an SDP search-attribute response into its attribute bytes and continuation state. */
    private fun parseFrame(data: ByteArray): Pair<ByteArray, ByteArray>? {
        // Layout: byte 0 is PDU id 0x07, bytes 3-4 the big-endian parameter length, bytes 5-6 the
        // attribute byte count, then those bytes, a continuation length byte and at most 16
        // continuation bytes.
        if (data.size < 5 || data[0].toInt() and 0xff != 0x07) return null
        val paramLength = ((data[3].toInt() and 0xff) shl 8) or (data[4].toInt() and 0xff)
        // A parameter length of at least 3 guarantees that bytes 5, 6 and 7 exist.
        if (data.size < 5 + paramLength || paramLength < 3) return null
        val responseLength = ((data[5].toInt() and 0xff) shl 8) or (data[6].toInt() and 0xff)
        val responseEnd = 7 + responseLength
        // Example: parameter length 10 ends the frame at 15. A response length of 4 occupies bytes
        // 7-10, the length byte is 11, and 3 continuation bytes remain.
        if (responseEnd + 1 > 5 + paramLength) return null
        val response = data.copyOfRange(7, responseEnd)
        val continuationLength = data[responseEnd].toInt() and 0xff
        if (continuationLength > 16 || responseEnd + 1 + continuationLength > 5 + paramLength) return null
        return response to data.copyOfRange(responseEnd + 1, responseEnd + 1 + continuationLength)
    }

    /** Finds the RFCOMM channel in the protocol descriptor list (attribute 0x0004) of the records. */
    private fun findRfcommChannel(record: ByteArray): Int? {
        // Any malformed or unexpected element yields null instead of an exception.
        return runCatching {
            val root = decode(0, record).first as? DataElement.Sequence
            for (item in root?.items.orEmpty()) {
                val fields = (item as? DataElement.Sequence)?.items ?: continue
                var index = 0
                while (index + 1 < fields.size) {
                    // The record alternates attribute id and value, so the index steps by 2.
                    if ((fields[index] as? DataElement.UInt)?.value?.toInt() == 0x0004) {
                        val protocols = (fields[index + 1] as? DataElement.Sequence)?.items.orEmpty()
                        for (protocol in protocols) {
                            val entry = (protocol as? DataElement.Sequence)?.items ?: continue
                            // RFCOMM protocol UUID 0x0003 on the Bluetooth base UUID.
                            if ((entry.firstOrNull() as? DataElement.Uuid)?.uuid
                                == UUID(0x0000000300001000L, -0x7fffff7fa064cb05L)
                            ) return (entry.getOrNull(1) as? DataElement.UInt)?.value?.toInt()
                        }
                    }
                    index += 2
                }
            }
            null
        }.getOrNull()
    }

    override fun onData(channel: L2capLayer.Channel, data: ByteArray) {
        // The done flag guarantees that onResult is called at most once.
        if (done) return
        val parsed = parseFrame(data) ?: run {
            done = true
            queryChannel.close()
            query.onResult(null)
            return
        }
        val (response, continuation) = parsed
        // Fragments are concatenated before decoding, since one data element may span several
        // responses.
        buffer.write(response)
        // After 16 continuation requests, whatever bytes were collected are decoded as they are.
        if (continuation.isNotEmpty() && fragments < 16) {
            fragments++
            channel.write(searchAttributeRequest(fragments, query.uuid, continuation))
            return
        }
        val result = findRfcommChannel(buffer.toByteArray())
        if (!done) {
            done = true
            queryChannel.close()
            query.onResult(result)
        }
    }

    /**
     * A close before a result reports null. The channel is not closed again.
     */
    override fun onClosed(channel: L2capLayer.Channel) {
        if (!done) {
            done = true
            query.onResult(null)
        }
    }

    companion object {
        /**
         * On API 23+ looks for a built-in earpiece among the output devices; older releases fall
         * back to the telephony feature.
         */
        fun hasEarpiece(context: Context, audioManager: AudioManager): Boolean =
            if (RealApi.SDK_INT >= 23) {
                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            } else {
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
            }
    }
}
