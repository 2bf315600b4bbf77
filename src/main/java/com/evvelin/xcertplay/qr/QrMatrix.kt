package com.evvelin.xcertplay.qr

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** A QR code's modules: [size] × [size], true where a module is dark (no quiet zone). */
class QrMatrix(val size: Int, private val dark: BooleanArray) {
    /** Error correction: L 7%, M 15%, Q 25%, H 30% of the code can be lost. */
    enum class Ec(internal val level: ErrorCorrectionLevel) {
        L(ErrorCorrectionLevel.L), M(ErrorCorrectionLevel.M), Q(ErrorCorrectionLevel.Q), H(ErrorCorrectionLevel.H)
    }

    operator fun get(x: Int, y: Int): Boolean = dark[y * size + x]
}

/** Encodes [text] (UTF-8) as a QR code; throws when it does not fit. */
fun encode(text: String, ec: QrMatrix.Ec): QrMatrix {
    val matrix = Encoder.encode(text, ec.level, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
    val size = matrix.width
    return QrMatrix(size, BooleanArray(size * size) { matrix.get(it % size, it / size).toInt() == 1 })
}
