package com.evvelin.xcertplay.transport;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Finds the CDC-NCM function of a configuration: its communication (control) interface, class 2
 * subclass 13, with the optional interrupt IN status endpoint, and the data interface, class 10,
 * whose alternate setting has the bulk IN and bulk OUT endpoints. The data interface is looked
 * for first at the control interface's number plus one, as CDC functions are laid out.
 */
public abstract class NcmFunctionDiscovery {
    private NcmFunctionDiscovery() {
    }

    /** The first NCM function in {@code config}, or null when it has none with both bulk endpoints. */
    public static NcmFunction find(UsbConfigView config) {
        for (UsbInterfaceView control : config.getInterfaces()) {
            if (control.interfaceClass != 2 || control.interfaceSubclass != 13) {
                continue;
            }
            UsbEndpoint status = null;
            UsbInterface controlInterface = control.framework;
            for (int i = 0; i < controlInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = controlInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    status = endpoint;
                    break;
                }
            }
            List<UsbInterfaceView> candidates = new ArrayList<>();
            for (UsbInterfaceView data : config.getInterfaces()) {
                if (data.interfaceClass == 10 && data.id == control.id + 1) candidates.add(data);
            }
            for (UsbInterfaceView data : config.getInterfaces()) {
                if (data.interfaceClass == 10 && data.id != control.id + 1) candidates.add(data);
            }
            for (UsbInterfaceView data : candidates) {
                UsbEndpoint bulkIn = null;
                UsbEndpoint bulkOut = null;
                UsbInterface dataInterface = data.framework;
                for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        if (bulkIn == null) bulkIn = endpoint;
                    } else if (bulkOut == null) {
                        bulkOut = endpoint;
                    }
                }
                if (bulkIn != null && bulkOut != null) {
                    return new NcmFunction(control, data, status, bulkIn, bulkOut);
                }
            }
        }
        return null;
    }

    public static final class NcmFunction {
        public final UsbInterfaceView control;
        public final UsbInterfaceView data;
        public final UsbEndpoint statusIn;
        public final UsbEndpoint bulkIn;
        public final UsbEndpoint bulkOut;

        /**
         * bulkIn and bulkOut must be non-null. statusIn may be null.
         */
        public NcmFunction(UsbInterfaceView control, UsbInterfaceView data, UsbEndpoint statusIn, UsbEndpoint bulkIn, UsbEndpoint bulkOut) {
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
            if (!(other instanceof NcmFunctionDiscovery.NcmFunction)) return false;
            NcmFunctionDiscovery.NcmFunction that = (NcmFunctionDiscovery.NcmFunction) other;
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
}
