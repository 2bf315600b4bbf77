/*
 * Ordered container element. It can be built from a list or from varargs, and equality and hashing
 * follow the item list, so item order matters.
 */
package com.evvelin.xcertplay.usbbt;

import java.util.List;

import kotlin.ExceptionsKt;
import kotlin.collections.ArraysKt;

/** A sequence of data elements. */
public final class DataElement$Sequence extends DataElement {
    public final List items;

    public DataElement$Sequence(List items) {
        this.items = items;
    }

    /**
     * Varargs form: new DataElement$Sequence(a, b) wraps the array as a list in the same order.
     */
    public DataElement$Sequence(DataElement... elements) {
        this(ArraysKt.toList(elements));
    }

    @Override
    public final boolean equals(Object other) {
        boolean z;
        // Equal only to another sequence whose item lists are equal element by element in order;
        // areEqual also treats two null lists as equal.
        if (this == other) return true;
        if (other instanceof DataElement$Sequence) {
            DataElement$Sequence other2 = (DataElement$Sequence) other;
            if (ExceptionsKt.areEqual(items, other2.items)) {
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
