package com.evvelin.xcertplay.usbbt;

import java.util.ArrayList;

/** A device seen coming, described only as far as a filter would match it. */
public final class UsbBtPermissionWait$DeviceShape {
    public final int vendorId;
    public final int productId;
    public final ArrayList classes;

    public UsbBtPermissionWait$DeviceShape(final int vendorId, final int productId, final ArrayList classes) {
        this.vendorId = vendorId;
        this.productId = productId;
        // The list takes part in equals and hashCode, so changing it after use as a map key breaks
        // lookups.
        this.classes = classes;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this != other) {
            if (other instanceof UsbBtPermissionWait$DeviceShape) {
                UsbBtPermissionWait$DeviceShape shape = (UsbBtPermissionWait$DeviceShape) other;
                if (vendorId == shape.vendorId && productId == shape.productId && classes.equals(shape.classes)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // For example, vendor 1 and product 2 give (31 + 2) * 31 = 1023, plus the list's hash.
        int i = (vendorId * 31 + productId) * 31;
        return classes.hashCode() + i;
    }

    @Override
    public final String toString() {
        return "DeviceShape(vendorId=" + vendorId + ", productId=" + productId + ", classes=" + classes + ")";
    }
}
