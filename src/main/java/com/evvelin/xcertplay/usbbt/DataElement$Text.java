/*
 * Text leaf holding raw bytes; equality and hashing compare contents rather than array identity.
 */
package com.evvelin.xcertplay.usbbt;

import java.util.Arrays;

import kotlin.text.Charsets;

public final class DataElement$Text extends DataElement {
    public final byte[] value;

    public DataElement$Text(byte[] value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof DataElement$Text) && Arrays.equals(((DataElement$Text) other).value, this.value);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.value);
    }

    @Override
    public final String toString() {
        // Decodes the bytes as UTF-8 only for display; invalid sequences appear as replacement
        // characters, and the stored bytes are unchanged.
        return "Text(" + new String(this.value, Charsets.UTF_8) + ")";
    }
}
