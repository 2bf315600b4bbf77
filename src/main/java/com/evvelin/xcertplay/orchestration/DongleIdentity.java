/*
 * Holds one receiver's ids and strings as immutable public fields with value equality, so two
 * detections of the same receiver compare equal and hash alike. summary gives a short form for
 * logs; toString dumps every field.
 */
package com.evvelin.xcertplay.orchestration;

import java.util.Arrays;

import java.util.Objects;

/**
 * Identity of a detected external USB Bluetooth receiver: its vendor and product id, the USB
 * serial number when the device exposes one, and the product string.
 */
public final class DongleIdentity {
    public final int vendorId;
    public final int productId;
    public final String serial;
    public final String product;

    /**
     * Arguments come in the order serial, vendorId, productId, product, which differs from the
     * field order. Both strings may be null and are stored as given.
     */
    public DongleIdentity(String serial, int vendorId, int productId, String product) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.serial = serial;
        this.product = product;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DongleIdentity)) {
            return false;
        }
        DongleIdentity dongleIdentity = (DongleIdentity) obj;
        if (this.vendorId != dongleIdentity.vendorId) {
            return false;
        }
        if (this.productId != dongleIdentity.productId) {
            return false;
        }
        // Strings compare null-safely: two null serials match, but a null and a non-null serial do
        // not.
        return Objects.equals(this.serial, dongleIdentity.serial) && Objects.equals(this.product, dongleIdentity.product);
    }

    @Override
    public final int hashCode() {
        // Uses the usual multiply-by-31 chain over vendorId, productId, serial and product, with a
        // null string counting as 0. For vendorId 1, productId 2 and both strings null, the result
        // is ((1*31+2)*31)*31 = 31713. Overflow just wraps.
        int result = ((this.vendorId * 31) + this.productId) * 31;
        String serial = this.serial;
        int withSerial = (result + (serial == null ? 0 : serial.hashCode())) * 31;
        String product = this.product;
        return withSerial + (product != null ? product.hashCode() : 0);
    }

    public final String summary() {
        Object[] args = {Integer.valueOf(this.vendorId), Integer.valueOf(this.productId)};
        // Zero-padded lower-case hex, at least four digits each, so vendorId 0x0a12 and productId
        // 1 give "0a12:0001".
        String ids = String.format("%04x:%04x", Arrays.copyOf(args, 2));
        String serial = this.serial;
        // At most one suffix is shown: the serial when present, else the product, else nothing.
        // With only product X known, the result is "0a12:0001 product=X".
        String suffix = serial != null ? " serial=".concat(serial) : null;
        if (suffix == null) {
            String product = this.product;
            suffix = product != null ? " product=".concat(product) : null;
            if (suffix == null) {
                suffix = "";
            }
        }
        return ids + suffix;
    }

    @Override
    public final String toString() {
        return "DongleIdentity(vendorId=" + this.vendorId + ", productId=" + this.productId + ", serial=" + this.serial + ", product=" + this.product + ")";
    }
}
