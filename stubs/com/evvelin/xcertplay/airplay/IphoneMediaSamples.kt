// Stand-in for what the iPhone's screen and audio encoders put out, used by IphoneAirPlaySender:
// a small H.264 stream (Baseline profile; an SPS, a PPS, and pictures that are each one IDR slice
// of uncompressed I_PCM macroblocks, so any decoder can show them) and 16-bit PCM of a tone. It
// encodes nothing from a real screen or microphone; each picture is one flat shade.
package com.evvelin.xcertplay.airplay

import java.io.ByteArrayOutputStream

object IphoneMediaSamples {

    /** The avcC record (codec packet) of a [width] x [height] picture; both even, at least 16. */
    @JvmStatic
    fun avcC(width: Int, height: Int): ByteArray {
        val sps = sps(width, height)
        val pps = pps()
        val out = ByteArrayOutputStream()
        // version 1, profile, compatibility, level, 4-byte lengths, one SPS
        out.write(byteArrayOf(1, sps[1], sps[2], sps[3], 0xff.toByte(), 0xe1.toByte()))
        out.write(sps.size ushr 8); out.write(sps.size and 0xff); out.write(sps)
        out.write(1)
        out.write(pps.size ushr 8); out.write(pps.size and 0xff); out.write(pps)
        return out.toByteArray()
    }

    /** Picture [index] as one access unit of 4-byte big-endian length-prefixed NAL units. */
    @JvmStatic
    fun frame(index: Int, width: Int, height: Int): ByteArray {
        val nal = idrPicture(index, width, height)
        val out = ByteArrayOutputStream()
        for (i in 3 downTo 0) out.write((nal.size ushr (8 * i)) and 0xff)
        out.write(nal)
        return out.toByteArray()
    }

    /**
     * [samples] frames of a 440 Hz tone, 16-bit big-endian (AirPlay's LPCM is in network byte
     * order, as the receiver's renderer reads it), [channels] interleaved; [start] is the first
     * sample's number.
     */
    @JvmStatic
    fun pcm(start: Long, samples: Int, sampleRate: Int, channels: Int): ByteArray {
        val out = ByteArray(samples * channels * 2)
        for (i in 0 until samples) {
            val v = (Math.sin(2 * Math.PI * 440.0 * (start + i) / sampleRate) * 8000).toInt()
            for (c in 0 until channels) {
                val at = (i * channels + c) * 2
                out[at] = (v shr 8).toByte()
                out[at + 1] = v.toByte()
            }
        }
        return out
    }

    private fun sps(width: Int, height: Int): ByteArray {
        require(width >= 16 && height >= 16 && width % 2 == 0 && height % 2 == 0) { "picture $width x $height" }
        val mbW = (width + 15) / 16
        val mbH = (height + 15) / 16
        val w = Bits()
        w.u(8, 66) // profile_idc: Baseline
        w.u(8, 0xc0) // constraint_set0 and set1
        w.u(8, 30) // level_idc 3.0
        w.ue(0) // seq_parameter_set_id
        w.ue(0) // log2_max_frame_num_minus4
        w.ue(2) // pic_order_cnt_type
        w.ue(1) // max_num_ref_frames
        w.u(1, 0) // gaps_in_frame_num_value_allowed_flag
        w.ue(mbW - 1)
        w.ue(mbH - 1)
        w.u(1, 1) // frame_mbs_only_flag
        w.u(1, 1) // direct_8x8_inference_flag
        val cropRight = (mbW * 16 - width) / 2
        val cropBottom = (mbH * 16 - height) / 2
        if (cropRight > 0 || cropBottom > 0) {
            w.u(1, 1)
            w.ue(0); w.ue(cropRight); w.ue(0); w.ue(cropBottom)
        } else {
            w.u(1, 0)
        }
        w.u(1, 0) // vui_parameters_present_flag
        return nal(0x67, w.trailing())
    }

    private fun pps(): ByteArray {
        val w = Bits()
        w.ue(0) // pic_parameter_set_id
        w.ue(0) // seq_parameter_set_id
        w.u(1, 0) // entropy_coding_mode_flag: CAVLC
        w.u(1, 0) // bottom_field_pic_order_in_frame_present_flag
        w.ue(0) // num_slice_groups_minus1
        w.ue(0); w.ue(0) // num_ref_idx_l0/l1_default_active_minus1
        w.u(1, 0); w.u(2, 0) // weighted_pred_flag, weighted_bipred_idc
        w.se(0); w.se(0); w.se(0) // pic_init_qp/qs_minus26, chroma_qp_index_offset
        w.u(1, 1) // deblocking_filter_control_present_flag
        w.u(1, 0); w.u(1, 0) // constrained_intra_pred_flag, redundant_pic_cnt_present_flag
        return nal(0x68, w.trailing())
    }

    /** One IDR slice covering the picture, every macroblock I_PCM in one shade per picture. */
    private fun idrPicture(index: Int, width: Int, height: Int): ByteArray {
        val mbs = ((width + 15) / 16) * ((height + 15) / 16)
        val luma = 40 + (index * 37) % 176
        val w = Bits()
        w.ue(0) // first_mb_in_slice
        w.ue(7) // slice_type: I, all slices of the picture
        w.ue(0) // pic_parameter_set_id
        w.u(4, 0) // frame_num
        w.ue(index and 0xffff) // idr_pic_id: differs between neighbouring IDR pictures
        w.u(1, 0); w.u(1, 0) // no_output_of_prior_pics_flag, long_term_reference_flag
        w.se(0) // slice_qp_delta
        w.ue(1) // disable_deblocking_filter_idc
        repeat(mbs) {
            w.ue(25) // mb_type I_PCM
            w.align()
            repeat(256) { w.u(8, luma) }
            repeat(64) { w.u(8, 128 - 24) } // Cb
            repeat(64) { w.u(8, 128 + 24) } // Cr
        }
        return nal(0x65, w.trailing())
    }

    /** The NAL unit of [header] and [rbsp], with emulation prevention bytes. */
    private fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(header)
        var zeros = 0
        for (b in rbsp) {
            val v = b.toInt() and 0xff
            if (zeros >= 2 && v <= 3) {
                out.write(3)
                zeros = 0
            }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    /** An MSB-first bit writer with Exp-Golomb codes. */
    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0

        fun u(bits: Int, value: Int) {
            for (i in bits - 1 downTo 0) bit((value ushr i) and 1)
        }

        fun ue(value: Int) {
            val code = value + 1
            val length = 32 - Integer.numberOfLeadingZeros(code)
            u(length - 1, 0)
            u(length, code)
        }

        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)

        fun align() {
            while (count != 0) bit(0)
        }

        /** The stop bit, the alignment, and the bytes. */
        fun trailing(): ByteArray {
            bit(1)
            align()
            return out.toByteArray()
        }

        private fun bit(b: Int) {
            current = (current shl 1) or b
            if (++count == 8) {
                out.write(current)
                current = 0
                count = 0
            }
        }
    }
}
