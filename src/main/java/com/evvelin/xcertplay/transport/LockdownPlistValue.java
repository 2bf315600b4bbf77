/*
 * Models property-list values as nested subclasses: boolean, byte data, string-keyed dictionary,
 * 64-bit integer and text. A Dictionary can hold any of these kinds, including other dictionaries,
 * so a message forms a tree. Every kind except Data defines value-based equals, hashCode and
 * toString.
 */
package com.evvelin.xcertplay.transport;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Arrays;

public abstract class LockdownPlistValue {

    /**
     * This class shares its name with java.lang.Boolean, which is why hashCode below calls the
     * standard class by its full name.
     */
    public static final class Boolean extends LockdownPlistValue {
        public final boolean value;

        public Boolean(boolean value) {
            this.value = value;
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof LockdownPlistValue.Boolean)) return false;
            LockdownPlistValue.Boolean that = (LockdownPlistValue.Boolean) other;
            return this.value == that.value;
        }

        public int hashCode() {
            return java.lang.Boolean.hashCode(this.value);
        }

        public String toString() {
            return "Boolean(value=" + this.value + ")";
        }
    }

    /**
     * Data does not override equals or hashCode, so two Data objects with equal bytes are unequal.
     * A Dictionary holding Data therefore only equals one holding the same Data objects.
     */
    public static final class Data extends LockdownPlistValue {
        public final byte[] value;

        public Data(byte[] value) {
            // A null array throws NullPointerException here when its length is read. Otherwise the
            // stored bytes are a separate copy of the caller's array.
            byte[] copyOf = Arrays.copyOf(value, value.length);
            Objects.requireNonNull(copyOf, "copyOf(...)");
            this.value = copyOf;
        }
    }

    public static final class Dictionary extends LockdownPlistValue {
        /**
         * The caller's map is stored as is, not copied, so changes made through that map show up
         * in this dictionary. LinkedHashMap keeps insertion order for iteration and toString.
         */
        public final LinkedHashMap<String, LockdownPlistValue> entries;

        public Dictionary(LinkedHashMap<String, LockdownPlistValue> entries) {
            this.entries = entries;
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof LockdownPlistValue.Dictionary)) return false;
            LockdownPlistValue.Dictionary that = (LockdownPlistValue.Dictionary) other;
            // Map equality ignores order, so dictionaries with the same keys and values added in
            // different orders compare equal even though their toString output differs.
            return this.entries.equals(that.entries);
        }

        public int hashCode() {
            return this.entries.hashCode();
        }

        public String toString() {
            return "Dictionary(entries=" + this.entries + ")";
        }
    }

    /**
     * The value is a long, so integers are limited to the signed 64-bit range.
     */
    public static final class Integer extends LockdownPlistValue {
        public final long value;

        public Integer(long value) {
            this.value = value;
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof LockdownPlistValue.Integer)) return false;
            LockdownPlistValue.Integer that = (LockdownPlistValue.Integer) other;
            return this.value == that.value;
        }

        public int hashCode() {
            return Long.hashCode(this.value);
        }

        public String toString() {
            return "Integer(value=" + this.value + ")";
        }
    }

    public static final class Text extends LockdownPlistValue {
        public final String value;

        public Text(String value) {
            // Text rejects null at construction with a NullPointerException whose message is
            // "value", so hashCode can call value.hashCode without a null check.
            Objects.requireNonNull(value, "value");
            this.value = value;
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof LockdownPlistValue.Text)) return false;
            LockdownPlistValue.Text that = (LockdownPlistValue.Text) other;
            return Objects.equals(this.value, that.value);
        }

        public int hashCode() {
            return this.value.hashCode();
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Text(value=").append(this.value).append(")");
            return sb.toString();
        }
    }
}
