/*
 * Immutable value key for a USB device, compared and hashed on both ids so it can serve as a map
 * or set key.
 */
package com.evvelin.xcertplay.transport;

/**
 * Vendor / product pair identifying a USB device.
 */
public final class UsbDeviceId {
    public final int vendorId;
    public final int productId;

    public UsbDeviceId(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UsbDeviceId)) return false;
        UsbDeviceId that = (UsbDeviceId) o;
        if (this.vendorId != that.vendorId) return false;
        return this.productId == that.productId;
    }

    @Override
    public int hashCode() {
        // The hash is vendorId * 31 + productId, which is consistent with equals; vendor 1 and
        // product 2 give 33.
        return vendorId * 31 + productId;
    }

    @Override
    public String toString() {
        return "UsbDeviceId(vendorId=" + vendorId + ", productId=" + productId + ")";
    }
}
