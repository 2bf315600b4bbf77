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
}
