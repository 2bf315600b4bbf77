package androidx.core.view

import com.evvelin.xcertplay.iap2.wire.Iap2Parameter
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException

/**
 * The app's own helper under a borrowed name (androidx.core 1.6.0 has no class of this name).
 * Several of the app's classes stand merged under it, picked by [classId]. Only role 6 is here:
 * a reader over one decoded iAP2 parameter list. Role 8 (the iAP2 MFi authentication step) is not
 * written yet; the SDP channel handler that SdpL2capService built under this name is
 * usbbt.SdpRequestHandler.
 */
class MenuHostHelper(val classId: Int, private val parameters: Iap2ParameterList) {

    /**
     * Parameter [id] as UTF-8 text, without the NUL that ends an iAP2 string; null when the list
     * does not hold it.
     */
    fun optionalString(id: Int): String? {
        val bytes = parameters.first(id)?.bytes ?: return null
        val end = if (bytes.isNotEmpty() && bytes[bytes.size - 1].toInt() == 0) bytes.size - 1 else bytes.size
        return String(bytes, 0, end, Charsets.UTF_8)
    }

    companion object {
        /** A parameter id as four lowercase hex digits, as Iap2Parameter prints it: 10 gives "000a". */
        @JvmStatic
        fun hex(id: Int): String = Integer.toString(id, 16).padStart(4, '0')

        /** A one-byte (u8) parameter must carry exactly one byte. */
        @JvmStatic
        @Throws(Iap2ProtocolException::class)
        fun requireSize(parameter: Iap2Parameter) {
            if (parameter.bytes.size != 1) {
                throw Iap2ProtocolException(
                    "parameter 0x" + hex(parameter.id) + " must be 1 byte, got " + parameter.bytes.size,
                    null,
                )
            }
        }
    }
}
