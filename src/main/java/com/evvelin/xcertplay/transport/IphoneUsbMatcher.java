/*
 * Decides whether a USB vendor/product pair is accepted, either by Apple vendor ID alone or by
 * membership in a set of UsbDeviceId entries validated at construction. The int constructor builds
 * a different form: for classId 2 it stores a two-word long header in allowedDevices, whose flags
 * toString prints.
 */
package com.evvelin.xcertplay.transport;

import java.util.Iterator;
import java.util.Set;

import java.util.Objects;
import kotlin.collections.EmptySet;

public final class IphoneUsbMatcher {
    public final int classId;
    public Object allowedDevices;
    public boolean allowAnyAppleProduct;

    public boolean matches(int vendorId, int productId) {
        if (this.allowAnyAppleProduct) {
            // With the flag on, only the vendor is compared against 1452 (0x5ac) and productId is
            // ignored.
            return vendorId == 1452;
        }
        Set set = (Set) this.allowedDevices;
        // A null set, as the int constructor leaves it for any classId other than 2, matches
        // nothing.
        if (set == null) {
            set = EmptySet.INSTANCE;
        }
        return set.contains(new UsbDeviceId(vendorId, productId));
    }

    public IphoneUsbMatcher(Set set, boolean anyAppleProduct) {
        this.classId = 0;
        this.allowedDevices = set;
        this.allowAnyAppleProduct = anyAppleProduct;
        // A non-null empty set is rejected even when anyAppleProduct is true; a null set skips all
        // validation.
        if (set != null && set.isEmpty()) {
            throw new IllegalArgumentException("At least one iPhone USB identity is required when not using Apple-vendor discovery");
        }
        if (set == null || set.isEmpty()) {
            return;
        }
        Iterator it = set.iterator();
        while (it.hasNext()) {
            // The first entry with a vendor other than 1452 aborts construction; the message
            // spells that vendor in hex as 5ac.
            if (((UsbDeviceId) it.next()).vendorId != 1452) {
                StringBuilder sb = new StringBuilder("iPhone USB identities must use Apple vendor ID 0x");
                String num = Integer.toString(1452, 16);
                Objects.requireNonNull(num, "toString(...)");
                sb.append(num);
                throw new IllegalArgumentException(sb.toString().toString());
            }
        }
    }

    @Override
    public String toString() {
        if (this.classId == 2) {
            // Variant 2 keeps a packed header in allowedDevices[1]: a 6-bit value at bit 56, "first" at bit 62, "final" at bit 63.
            long[] header = (long[]) this.allowedDevices;
            return new StringBuilder().append((int) (header[1] >>> 56 & 0x3fL))
                    .append(" first: ").append((header[1] & 0x4000000000000000L) != 0L)
                    .append(", final: ").append((0x8000000000000000L & header[1]) != 0L)
                    .toString();
        }
        return super.toString();
    }

    public IphoneUsbMatcher(int classId) {
        this.classId = classId;
        if (classId == 2) {
            long[] header = new long[2];
            this.allowedDevices = header;
            header[0] = 0L;
            header[1] = 0L;
            this.allowAnyAppleProduct = false;
            // Sets only bit 62, so toString prints "0 first: true, final: false" until header[1]
            // changes.
            header[1] = 4611686018427387904L;
        }
    }
}
