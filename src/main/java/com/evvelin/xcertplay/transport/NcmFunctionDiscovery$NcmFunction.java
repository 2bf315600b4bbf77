package com.evvelin.xcertplay.transport;

import android.hardware.usb.UsbEndpoint;

import java.util.Objects;

public final class NcmFunctionDiscovery$NcmFunction {
    public final UsbInterfaceView control;
    public final UsbInterfaceView data;
    public final UsbEndpoint statusIn;
    public final UsbEndpoint bulkIn;
    public final UsbEndpoint bulkOut;

    /**
     * bulkIn and bulkOut must be non-null. statusIn may be null.
     */
    public NcmFunctionDiscovery$NcmFunction(UsbInterfaceView control, UsbInterfaceView data, UsbEndpoint statusIn, UsbEndpoint bulkIn, UsbEndpoint bulkOut) {
        Objects.requireNonNull(bulkIn, "bulkIn");
        Objects.requireNonNull(bulkOut, "bulkOut");
        this.control = control;
        this.data = data;
        this.statusIn = statusIn;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
    }

    /**
     * Two functions are equal only when all five fields match, endpoints included.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NcmFunctionDiscovery$NcmFunction)) return false;
        NcmFunctionDiscovery$NcmFunction that = (NcmFunctionDiscovery$NcmFunction) other;
        if (!Objects.equals(this.control, that.control)) return false;
        if (!Objects.equals(this.data, that.data)) return false;
        if (!Objects.equals(this.statusIn, that.statusIn)) return false;
        if (!Objects.equals(this.bulkIn, that.bulkIn)) return false;
        if (!Objects.equals(this.bulkOut, that.bulkOut)) return false;
        return true;
    }

    /**
     * Combines the fields in declaration order with multiplier 31. A null statusIn contributes 0
     * instead of throwing.
     */
    public int hashCode() {
        int result = this.control.hashCode();
        result = (result * 31) + this.data.hashCode();
        result = (result * 31) + (this.statusIn == null ? 0 : this.statusIn.hashCode());
        result = (result * 31) + this.bulkIn.hashCode();
        result = (result * 31) + this.bulkOut.hashCode();
        return result;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NcmFunction(control=").append(this.control);
        sb.append(", data=").append(this.data);
        sb.append(", statusIn=").append(this.statusIn);
        sb.append(", bulkIn=").append(this.bulkIn);
        sb.append(", bulkOut=").append(this.bulkOut);
        sb.append(")");
        return sb.toString();
    }
}
