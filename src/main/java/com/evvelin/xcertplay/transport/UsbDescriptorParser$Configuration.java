package com.evvelin.xcertplay.transport;

import java.util.ArrayList;

/**
 * A USB configuration: its configuration value and the interfaces declared for it.
 */
public final class UsbDescriptorParser$Configuration {
    public final int value;
    public final ArrayList interfaces;

    /**
     * interfaces is kept by reference and must not be null. equals and hashCode read it, so later
     * changes to the list change both.
     */
    public UsbDescriptorParser$Configuration(int value, ArrayList interfaces) {
        this.value = value;
        this.interfaces = interfaces;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UsbDescriptorParser$Configuration)) return false;
        UsbDescriptorParser$Configuration that = (UsbDescriptorParser$Configuration) o;
        if (this.value != that.value) return false;
        // List equality depends on order, so the same interfaces in another order are unequal.
        return this.interfaces.equals(that.interfaces);
    }

    @Override
    public int hashCode() {
        int result = value;
        result = result * 31 + interfaces.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Configuration(value=" + value + ", interfaces=" + interfaces + ")";
    }
}
