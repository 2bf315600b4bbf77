/*
 * Checks that NoticeTitleGlyph.decoders, reading Robolectric's shadow codec list, keeps only the
 * decoders of the asked type and pairs each name with its hardware flag. Four codecs are
 * registered through the helper below, then the results for AVC and HEVC are compared.
 */
package com.evvelin.xcertplay

import android.app.Application
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NoticeTitleGlyphTest {
    /**
     * Builds a codec for a 1920x1080 video format of the given type, with the encoder flag set on
     * both the codec and its capabilities so the two agree.
     */
    private fun decoder(name: String, mime: String, hardware: Boolean, encoder: Boolean = false) =
        MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setIsHardwareAccelerated(hardware)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080)).setIsEncoder(encoder)
                .setColorFormats(intArrayOf(0x7f420888)).build())
            .build()

    /** The check's video verdict rests on this: which decoders of a type exist and which are hardware. */
    @Test
    fun decodersOfATypeWithTheirHardwareFlag() {
        ShadowMediaCodecList.addCodec(decoder("c2.vendor.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, true))
        ShadowMediaCodecList.addCodec(decoder("c2.android.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false))
        // This hardware AVC encoder must be left out, so the expected AVC list holds just the two
        // decoders.
        ShadowMediaCodecList.addCodec(decoder("c2.vendor.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true, encoder = true))
        ShadowMediaCodecList.addCodec(decoder("c2.android.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, false))
        // The list comparison also checks order: the hardware decoder, added first, is expected
        // first.
        assertEquals(listOf(NoticeTitleGlyph.Decoder("c2.vendor.avc.decoder", true), NoticeTitleGlyph.Decoder("c2.android.avc.decoder", false)),
            NoticeTitleGlyph.decoders(MediaFormat.MIMETYPE_VIDEO_AVC))
        // The only HEVC codec is a software decoder, so no entry may report hardware.
        assertEquals(false, NoticeTitleGlyph.decoders(MediaFormat.MIMETYPE_VIDEO_HEVC).any { it.isHardware })
    }
}
