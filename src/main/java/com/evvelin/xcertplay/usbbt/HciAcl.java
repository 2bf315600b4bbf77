package com.evvelin.xcertplay.usbbt;

import java.util.Arrays;

/**
 * HCI ACL data packets exchanged with the controller.
 */
public final class HciAcl {

    /*
     * Value type for one ACL payload together with its connection handle and packet boundary flag,
     * compared by content.
     */
    /** An ACL payload with the connection handle it arrived on. */
    public static final class Packet {
        public final int handle;
        /** Packet boundary flag. */
        public final int boundary;
        public final byte[] data;

        /**
         * Takes data second and boundary last, not in field order.
         */
        public Packet(int handle, byte[] data, int boundary) {
            this.handle = handle;
            this.boundary = boundary;
            this.data = data;
        }

        @Override
        public final boolean equals(Object other) {
            // Compares handle, boundary and data contents; two distinct arrays holding the same bytes
            // count as equal.
            if (other instanceof Packet) {
                Packet packet = (Packet) other;
                return packet.handle == this.handle && packet.boundary == this.boundary
                        && Arrays.equals(packet.data, this.data);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Leaves out boundary, so packets that differ only in that flag share a hash but stay
            // unequal, which keeps hashCode consistent with equals.
            return (this.handle * 31) + Arrays.hashCode(this.data);
        }

        @Override
        public final String toString() {
            // Prints bytes as signed decimals, so 0xFF shows as -1.
            String arrays = Arrays.toString(this.data);

            return "Packet(handle=" + this.handle + ", boundary=" + this.boundary + ", data=" + arrays + ")";
        }
    }
}
