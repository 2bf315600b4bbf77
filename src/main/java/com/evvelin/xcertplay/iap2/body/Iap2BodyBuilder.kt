package com.evvelin.xcertplay.iap2.body

import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoint
import com.evvelin.xcertplay.iap2.catalog.Iap2FieldSpec
import com.evvelin.xcertplay.iap2.catalog.Iap2WireType
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2Parameter
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import java.util.Objects

/**
 * Builds the parameter list of one iAP2 control message (or of one group inside it) in the order
 * the parameters are added. With [strict] set, every parameter must be one of [fields] with the
 * wire type its spec names, a non-repeatable one may appear only once, and [build] refuses a list
 * that lacks a required one. [group] is the spec of the group being filled, null at message level.
 */
class Iap2BodyBuilder(
    val endpoint: Iap2Endpoint,
    private val group: Any?,
    private val fields: List<*>,
    private val strict: Boolean,
) {
    /** A message-level builder, checked against the endpoint's fields when it lists any. */
    constructor(endpoint: Iap2Endpoint) : this(endpoint, null, endpoint.fields, endpoint.fields.isNotEmpty())

    private val entries = ArrayList<Entry>()

    fun u8(id: Int, value: Int) {
        require(value in 0..0xFF) { "${where(id)} must be in 0..255, got $value" }
        add(id, Iap2WireType.U8, byteArrayOf(value.toByte()))
    }

    fun u16(id: Int, value: Int) {
        require(value in 0..0xFFFF) { "${where(id)} must be in 0..65535, got $value" }
        add(id, Iap2WireType.U16, byteArrayOf((value ushr 8).toByte(), value.toByte()))
    }

    fun u32(id: Int, value: Long) {
        require(value in 0L..0xFFFF_FFFFL) { "${where(id)} must be in 0..4294967295, got $value" }
        add(id, Iap2WireType.U32, byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte()))
    }

    /** A list of big-endian u16 values, two bytes each (the message-id lists of identification). */
    fun u16List(id: Int, values: List<Int>) {
        val bytes = ByteArray(values.size * 2)
        values.forEachIndexed { index, value ->
            require(value in 0..0xFFFF) { "${where(id)} entries must be in 0..65535, got $value" }
            bytes[index * 2] = (value ushr 8).toByte()
            bytes[index * 2 + 1] = value.toByte()
        }
        add(id, Iap2WireType.U16_LIST, bytes)
    }

    /** UTF-8 text ended by a NUL byte, as iAP2 strings are sent. */
    fun string(id: Int, text: String) {
        val utf8 = text.toByteArray(Charsets.UTF_8)
        add(id, Iap2WireType.STRING, utf8.copyOf(utf8.size + 1))
    }

    fun bytes(id: Int, value: ByteArray) {
        add(id, Iap2WireType.BYTES, value)
    }

    /** A parameter whose presence is its meaning: it carries no payload. */
    fun void(id: Int) {
        add(id, Iap2WireType.VOID, ByteArray(0))
    }

    /** A group parameter: [fill] adds the group's own parameters, checked against the group's spec. */
    fun group(id: Int, fill: Iap2BodyBuilder.() -> Any?) {
        val spec = specOf(id)
        val child = Iap2BodyBuilder(endpoint, spec, spec?.children ?: emptyList<Any>(), strict && spec != null)
        child.fill()
        add(id, Iap2WireType.GROUP, child.encode())
    }

    fun build(): Iap2Frame = Iap2Frame(endpoint.id, encode())

    private fun encode(): ByteArray {
        if (strict) {
            for (spec in fields) {
                spec as Iap2FieldSpec
                require(!spec.required || entries.any { it.parameter.id == spec.id }) {
                    "${where(spec.id)} (${spec.name}) is required"
                }
            }
        }
        return Iap2ParameterList(entries.map { it.parameter }).encode()
    }

    private fun add(id: Int, type: Iap2WireType, payload: ByteArray) {
        if (strict) {
            val spec = specOf(id) ?: throw IllegalArgumentException("${where(id)} is not a parameter of ${endpoint.name}")
            require(spec.type == type) { "${where(id)} (${spec.name}) is ${spec.type}, not $type" }
            require(spec.repeatable || entries.none { it.parameter.id == id }) {
                "${where(id)} (${spec.name}) may appear only once"
            }
        }
        entries.add(Entry(Iap2Parameter(id, payload), type))
    }

    private fun specOf(id: Int): Iap2FieldSpec? = fields.firstOrNull { (it as Iap2FieldSpec).id == id } as Iap2FieldSpec?

    private fun where(id: Int): String {
        val groupSpec = group as? Iap2FieldSpec
        return if (groupSpec == null) "parameter $id" else "parameter ${groupSpec.name}.$id"
    }

    /**
     * Pairs a parameter with the wire type it is encoded as. Only wireType is null-checked here.
     */
    class Entry(@JvmField val parameter: Iap2Parameter, @JvmField val wireType: Iap2WireType) {

        init {
            Objects.requireNonNull(wireType, "wireType")
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is Entry) {
                return false
            }
            if (!Objects.equals(this.parameter, other.parameter)) {
                return false
            }
            return this.wireType == other.wireType
        }

        override fun hashCode(): Int {
            // Both fields feed the hash, as in equals: parameter hash times 31 plus wire type hash.
            return this.wireType.hashCode() + (this.parameter.hashCode() * 31)
        }

        override fun toString(): String {
            return "Entry(parameter=" + this.parameter + ", wireType=" + this.wireType + ")"
        }
    }
}
