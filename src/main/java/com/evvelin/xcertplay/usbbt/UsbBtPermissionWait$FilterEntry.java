package com.evvelin.xcertplay.usbbt;

/** One `<usb-device>` entry from the filter resource. */
public final class UsbBtPermissionWait$FilterEntry {
    public final int vendorId;
    public final int productId;
    public final int deviceClass;
    public final int subclass;
    public final int protocol;

    public UsbBtPermissionWait$FilterEntry(final int vendorId, final int productId, final int deviceClass, final int subclass, final int protocol) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceClass = deviceClass;
        this.subclass = subclass;
        this.protocol = protocol;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UsbBtPermissionWait$FilterEntry)) {
            return false;
        }
        // All five fields must match exactly, so no field acts as a wildcard here.
        UsbBtPermissionWait$FilterEntry entry = (UsbBtPermissionWait$FilterEntry) other;
        if (vendorId != entry.vendorId) {
            return false;
        }
        if (productId != entry.productId) {
            return false;
        }
        if (deviceClass != entry.deviceClass) {
            return false;
        }
        if (subclass != entry.subclass) {
            return false;
        }
        return protocol == entry.protocol;
    }

    @Override
    public final int hashCode() {
        // This hash agrees with equals over all five fields, e.g. all ones gives 954305.
        return (((vendorId * 31 + productId) * 31 + deviceClass) * 31 + subclass) * 31 + protocol;
    }

    @Override
    public final String toString() {
        return "FilterEntry(vendorId=" + vendorId + ", productId=" + productId + ", deviceClass=" + deviceClass
                + ", subclass=" + subclass + ", protocol=" + protocol + ")";
    }
}
