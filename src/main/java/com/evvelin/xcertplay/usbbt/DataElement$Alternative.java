/*
 * Container element whose items are alternatives. Equality and hashing delegate to the item list,
 * so two alternatives with equal items in the same order are equal.
 */
package com.evvelin.xcertplay.usbbt;

import java.util.ArrayList;

public final class DataElement$Alternative extends DataElement {
    public final ArrayList items;

    public DataElement$Alternative(ArrayList items) {
        this.items = items;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        return (other instanceof DataElement$Alternative) && this.items.equals(((DataElement$Alternative) other).items);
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
