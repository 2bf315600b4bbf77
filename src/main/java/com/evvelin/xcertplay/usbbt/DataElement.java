/*
 * Base of an SDP data-element tree whose subclasses are value types for booleans, unsigned
 * integers, UUIDs, text, sequences, alternatives and nil. encode hands the wire format to an
 * external encoder writing into a memory buffer. uuids walks the tree to collect its UUIDs.
 */
package com.evvelin.xcertplay.usbbt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

/**
 * One element of an SDP data-element tree. [encode] serialises it to its wire form.
 */
public abstract class DataElement {
    public final byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The encoding itself is done by DataElementCodec.encodeTo; this method only supplies a
        // growable buffer and returns its bytes.
        DataElementCodec.encodeTo(this, out);
        return out.toByteArray();
    }

    /** Every UUID in the tree, depth-first. */
    public final List uuids() {
        // Recursing through both container kinds gives depth-first order: Sequence(Uuid a,
        // Alternative(Uuid b), Uuid c) yields [a, b, c].
        if (this instanceof Uuid) {
            return Collections.singletonList(((Uuid) this).uuid);
        }
        if (this instanceof Sequence) {
            List result = new ArrayList<>();
            for (Object item : ((Sequence) this).items) result.addAll(((DataElement) item).uuids());
            return result;
        }
        if (this instanceof Alternative) {
            List result = new ArrayList<>();
            for (Object item : ((Alternative) this).items) result.addAll(((DataElement) item).uuids());
            return result;
        }
        // Leaves other than UUIDs contribute nothing and return a shared empty list.
        return Collections.emptyList();
    }

    /**
     * Decodes the element that starts at [offset]; the second value is the offset just past it.
     */
    public static Pair<DataElement, Integer> decode(byte[] bytes, int offset) throws Sdp.Malformed {
        return DataElementCodec.decode(offset, bytes);
    }

    /*
     * Container element whose items are alternatives. Equality and hashing delegate to the item list,
     * so two alternatives with equal items in the same order are equal.
     */


    public static final class Alternative extends DataElement {
        public final ArrayList items;

        public Alternative(ArrayList items) {
            this.items = items;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            return (other instanceof Alternative) && this.items.equals(((Alternative) other).items);
        }

        @Override
        public final int hashCode() {
            return this.items.hashCode();
        }

        @Override
        public final String toString() {
            return "Alternative(items=" + this.items + ")";
        }
    }

    /*
     * Boolean leaf element with equality based on its value.
     */
    public static final class Bool extends DataElement {
        public final boolean value;

        public Bool(boolean value) {
            this.value = value;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Bool)) return false;
            Bool bool = (Bool) other;
            return this.value == bool.value;
        }

        @Override
        public final int hashCode() {
            // Uses the same constants as Boolean.hashCode, 1231 for true and 1237 for false, so it
            // agrees with hashing the boxed value.
            return this.value ? 1231 : 1237;
        }

        @Override
        public final String toString() {
            return "Bool(value=" + this.value + ")";
        }
    }

    /*
     * Singleton that keeps identity equality, so nil elements compare equal only through the shared
     * INSTANCE.
     */
    /** The absent element. */
    public static final class Nil extends DataElement {
        public static final Nil INSTANCE = new Nil();
    }

    /*
     * Ordered container element. It can be built from a list or from varargs, and equality and hashing
     * follow the item list, so item order matters.
     */



    /** A sequence of data elements. */
    public static final class Sequence extends DataElement {
        public final List items;

        public Sequence(List items) {
            this.items = items;
        }

        /**
         * Varargs form: new Sequence(a, b) wraps the array as a list in the same order.
         */
        public Sequence(DataElement... elements) {
            this(ArraysKt.toList(elements));
        }

        @Override
        public final boolean equals(Object other) {
            boolean z;
            // Equal only to another sequence whose item lists are equal element by element in order;
            // areEqual also treats two null lists as equal.
            if (this == other) return true;
            if (other instanceof Sequence) {
                Sequence other2 = (Sequence) other;
                if (Objects.equals(items, other2.items)) {
                    z = true;
                    return z;
                }
            }

            z = false;
            return z;
        }

        @Override
        public final int hashCode() {
            return this.items.hashCode();
        }

        @Override
        public final String toString() {
            return "Sequence(items=" + this.items + ")";
        }
    }

    /*
     * Text leaf holding raw bytes; equality and hashing compare contents rather than array identity.
     */



    public static final class Text extends DataElement {
        public final byte[] value;

        public Text(byte[] value) {
            this.value = value;
        }

        @Override
        public final boolean equals(Object other) {
            return (other instanceof Text) && Arrays.equals(((Text) other).value, this.value);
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

    /*
     * Unsigned integer leaf that records its encoded width. Equality needs both width and value to
     * match, so UInt(1, 5) differs from UInt(2, 5).
     */
    /**
     * An unsigned integer stored in [bytes] octets.
     */
    public static final class UInt extends DataElement {
        public final int bytes;
        public final long value;

        public UInt(int bytes, long value) {
            this.bytes = bytes;
            this.value = value;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof UInt)) return false;
            UInt uInt = (UInt) other;
            return this.bytes == uInt.bytes && this.value == uInt.value;
        }

        @Override
        public final int hashCode() {
            int i = this.bytes * 31;
            long value = this.value;
            // Folds the long into an int as Long.hashCode does, then adds 31 times the width; for
            // bytes 2 and value 5 this gives 62 + 5 = 67.
            return i + ((int) (value ^ (value >>> 32)));
        }

        @Override
        public final String toString() {
            return "UInt(bytes=" + this.bytes + ", value=" + this.value + ")";
        }
    }

    /*
     * UUID leaf that also records its encoded width. Equality and hashing ignore the width, so the
     * same UUID sized at 2 and at 16 bytes compares equal.
     */



    /**
     * A UUID together with its encoded size in [bytes]; equality looks at the UUID only.
     */
    public static final class Uuid extends DataElement {
        public final int bytes;
        public final UUID uuid;

        /**
         * Takes the UUID first and the width second, the reverse of UInt's constructor.
         */
        public Uuid(UUID uuid, int bytes) {
            this.uuid = uuid;
            this.bytes = bytes;
        }

        @Override
        public final boolean equals(Object other) {
            return (other instanceof Uuid) && Objects.equals(((Uuid) other).uuid, this.uuid);
        }

        @Override
        public final int hashCode() {
            return this.uuid.hashCode();
        }

        @Override
        public final String toString() {
            return "Uuid(" + this.uuid + ")";
        }
    }
}
