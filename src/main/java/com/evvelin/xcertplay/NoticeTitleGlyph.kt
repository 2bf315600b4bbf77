package com.evvelin.xcertplay

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import com.evvelin.xcertplay.compat.RealApi

/** Device facts the connection check reads: the video decoders and whether there is Wi-Fi at all. */
object NoticeTitleGlyph {

    /** One decoder for a MIME type; [isHardware] when it is not a software codec. */
    data class Decoder(val name: String, val isHardware: Boolean)

    /** The decoders that list [mime]; empty below API 16 or when the codec list can't be read. */
    fun decoders(mime: String): List<Decoder> {
        if (RealApi.SDK_INT < 16) return emptyList()
        return runCatching {
            (0 until MediaCodecList.getCodecCount())
                .map { MediaCodecList.getCodecInfoAt(it) }
                .filter { !it.isEncoder && it.supportedTypes.any { type -> type.equals(mime, ignoreCase = true) } }
                .map { Decoder(it.name, hardware(it)) }
        }.getOrDefault(emptyList())
    }

    /** API 29 says so itself; before that the software codecs are known by their name. */
    private fun hardware(info: MediaCodecInfo): Boolean {
        if (RealApi.SDK_INT >= 29) return info.isHardwareAccelerated
        val name = info.name.lowercase()
        return !(name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.contains(".sw."))
    }

    /** A head unit without any Wi-Fi radio (no Wi-Fi feature and no Wi-Fi service). */
    fun noWifi(context: Context): Boolean {
        val feature = runCatching { context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI) }
            .getOrDefault(true)
        val service = runCatching { context.applicationContext.getSystemService(Context.WIFI_SERVICE) }
            .getOrNull()
        return !feature && service == null
    }
}
