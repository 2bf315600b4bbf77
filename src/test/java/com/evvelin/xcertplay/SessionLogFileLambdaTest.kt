/*
 * Registers AVC codecs in Robolectric's shadow codec list and checks what the lambda built with
 * argument 3 returns for each set of codecs. It returns false when only an encoder is listed and
 * true once a decoder is added. The avc helper builds a 1280x720 AVC entry with a baseline profile
 * at level 3.1, either as an encoder or as a decoder.
 */
package com.evvelin.xcertplay

import android.app.Application
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionLogFileLambdaTest {
    /**
     * Encoder and decoder entries differ only in their name and the encoder flag, which is set on
     * both the codec info and its capabilities.
     */
    private fun avc(name: String, encoder: Boolean) = MediaCodecInfoBuilder.newBuilder()
        .setName(name)
        .setIsEncoder(encoder)
        .setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                .setIsEncoder(encoder)
                .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    profile = CodecProfileLevel.AVCProfileBaseline
                    level = CodecProfileLevel.AVCLevel31
                }))
                .setColorFormats(intArrayOf(0x7F000789))
                .build(),
        )
        .build()

    // The platform reads its codec list once per test, so each case adds its codecs first.

    @Test
    fun anH264EncoderAloneCannotPlayAVideo() {
        ShadowMediaCodecList.addCodec(avc("test.avc.encoder", true))
        // The encoder entry has the same AVC format, yet it does not count: the result, cast to
        // Boolean, is false.
        assertFalse(`SessionLogFile$$ExternalSyntheticLambda1`(3).invoke() as Boolean)
    }

    @Test
    fun codecPipelineRunsWithAnH264Decoder() {
        ShadowMediaCodecList.addCodec(avc("test.avc.encoder", true))
        ShadowMediaCodecList.addCodec(avc("test.avc.decoder", false))
        // Adding a decoder beside the same encoder turns the result true, so the decoder is what
        // the check needs.
        assertTrue(`SessionLogFile$$ExternalSyntheticLambda1`(3).invoke() as Boolean)
    }
}
