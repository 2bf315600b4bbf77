package com.evvelin.xcertplay.usbbt;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Waiting for the USB permission for the dongle: the device's shape, the manifest's device filter,
 * what is remembered between runs, and whether to wait or ask.
 */
public final class UsbBtPermissionWait {

    /** A device seen coming, described only as far as a filter would match it. */
    public static final class DeviceShape {
        public final int vendorId;
        public final int productId;
        public final ArrayList classes;

        public DeviceShape(final int vendorId, final int productId, final ArrayList classes) {
            this.vendorId = vendorId;
            this.productId = productId;
            // The list takes part in equals and hashCode, so changing it after use as a map key breaks
            // lookups.
            this.classes = classes;
        }

        @Override
        public final boolean equals(final Object other) {
            if (this != other) {
                if (other instanceof DeviceShape) {
                    DeviceShape shape = (DeviceShape) other;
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

    /** One `<usb-device>` entry from the filter resource. */
    public static final class FilterEntry {
        public final int vendorId;
        public final int productId;
        public final int deviceClass;
        public final int subclass;
        public final int protocol;

        public FilterEntry(final int vendorId, final int productId, final int deviceClass, final int subclass, final int protocol) {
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
            if (!(other instanceof FilterEntry)) {
                return false;
            }
            // All five fields must match exactly, so no field acts as a wildcard here.
            FilterEntry entry = (FilterEntry) other;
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

    /** Keeps the permission wait state in shared preferences. */
    public static final class Memory {
        public final SharedPreferences prefs;

        public Memory(final Context context) {
            super();
            final Context applicationContext = context.getApplicationContext();
            // The application context is preferred, with the given context used when it is null, and
            // mode 0 is private.
            this.prefs = (applicationContext != null ? applicationContext : context).getSharedPreferences("renbedor_usb_bt_permission", 0);
        }
    }

    /**
     * Ordinals follow declaration order, so keep the order if ordinals are stored.
     */
    public enum Wait {
        /** Already allowed; open it. */
        GRANTED,

        /** A permission prompt is already out and not yet answered; do nothing more. */
        WAIT,

        /** Ask for permission. */
        ASK;
    }
}
