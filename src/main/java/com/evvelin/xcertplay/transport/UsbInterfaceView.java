package com.evvelin.xcertplay.transport;

import android.hardware.usb.UsbInterface;

/**
 * Immutable view of a USB interface's descriptor fields.
 *
 * The original framework {@link UsbInterface} is carried in {@code framework}.
 */
public final class UsbInterfaceView {
    /**
     * No equals or hashCode is defined, so views compare by identity even when every field and
     * framework match.
     */
    public final int id;
    public final int alternateSetting;
    public final int interfaceClass;
    public final int interfaceSubclass;
    public final int interfaceProtocol;
    public final UsbInterface framework;

    public UsbInterfaceView(int id, int alternateSetting, int interfaceClass, int interfaceSubclass, int interfaceProtocol, UsbInterface framework) {
        this.id = id;
        this.alternateSetting = alternateSetting;
        this.interfaceClass = interfaceClass;
        this.interfaceSubclass = interfaceSubclass;
        this.interfaceProtocol = interfaceProtocol;
        this.framework = framework;
    }

    /** One line for logs: number/alternate:class/subclass/protocol and the endpoint count, e.g. "1/1:0a/00/01 2ep". */
    public String debugSummary() {
        String endpoints = framework == null ? "?" : Integer.toString(framework.getEndpointCount());
        return id + "/" + alternateSetting + ":" + String.format(java.util.Locale.US, "%02x/%02x/%02x",
                interfaceClass, interfaceSubclass, interfaceProtocol) + " " + endpoints + "ep";
    }
}
