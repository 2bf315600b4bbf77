package com.evvelin.xcertplay.orchestration;

/**
 * What is on the device's USB bus, by role.
 */
public final class UsbStartDecision$Usb {
    public static final UsbStartDecision$Usb NONE;
    public final int dongles;
    public final int iphones;
    public final int others;

    static {
        // All counts are zero, meaning nothing is on the bus.
        NONE = new UsbStartDecision$Usb(0, 0, 0);
    }

    /**
     * Argument order is iphones, dongles, others. Counts are stored as given, with no range check.
     */
    public UsbStartDecision$Usb(int iphones, int dongles, int others) {
        this.iphones = iphones;
        this.dongles = dongles;
        this.others = others;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UsbStartDecision$Usb)) return false;
        UsbStartDecision$Usb usb = (UsbStartDecision$Usb) o;
        if (this.iphones != usb.iphones) return false;
        if (this.dongles != usb.dongles) return false;
        return this.others == usb.others;
    }

    @Override
    public final int hashCode() {
        // Example: Usb(1, 0, 2) hashes to (1*31+0)*31+2 = 963.
        return (((this.iphones * 31) + this.dongles) * 31) + this.others;
    }

    @Override
    public final String toString() {
        return "Usb(iphones=" + this.iphones + ", dongles=" + this.dongles + ", others=" + this.others + ')';
    }
}
