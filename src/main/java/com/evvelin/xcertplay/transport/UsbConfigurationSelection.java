package com.evvelin.xcertplay.transport;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Switches an opened device to a configuration. The interfaces of the active configuration are
 * claimed with force first, which detaches the kernel drivers bound to them (the framework
 * refuses to change the configuration under a bound driver), then the configuration is set
 * through UsbConfigCompat and read back with GET_CONFIGURATION.
 */
public abstract class UsbConfigurationSelection {
    private UsbConfigurationSelection() {
    }

    public static Outcome select(UsbDeviceConnection connection, UsbDevice device, UsbConfigView target) {
        Integer before = activeConfiguration(connection);
        List<Integer> detached = new ArrayList<>();
        if (before != null && before == target.getId()) {
            return new Outcome(target.getId(), true, before, before, detached);
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Alternate settings share the interface number; each interface is claimed once.
            if (detached.contains(usbInterface.getId())) continue;
            if (connection.claimInterface(usbInterface, true)) {
                detached.add(usbInterface.getId());
                connection.releaseInterface(usbInterface);
            }
        }
        boolean selected = UsbConfigCompat.INSTANCE.setConfiguration(connection, target);
        Integer after = activeConfiguration(connection);
        Log.i("xcertplay-usb", "usb configuration " + before + " -> " + after + " (target " + target.getId()
                + ", detached " + detached + ")");
        return new Outcome(target.getId(), selected && after != null && after == target.getId(), before, after, detached);
    }

    /** Standard GET_CONFIGURATION request; null when the device does not answer. */
    public static Integer activeConfiguration(UsbDeviceConnection connection) {
        byte[] value = new byte[1];
        int read = connection.controlTransfer(0x80, 0x08, 0, 0, value, 1, 1000);
        return read == 1 ? Integer.valueOf(value[0] & 0xFF) : null;
    }

    /**
     * Result of a USB configuration selection: the requested configuration, whether a selection
     * was made, the configurations before and after, and the detached interfaces.
     */
    public static final class Outcome {

        /** The configuration value that was asked for. */
        public final int target;

        public final boolean selected;

        /** The configuration active before the selection, or null. */
        public final Integer before;

        /** The configuration active after the selection, or null. */
        public final Integer after;

        /** Interfaces that were detached. */
        public final Object detached;

        /**
         * detached must not be null, because equals and hashCode call methods on it. The list is kept
         * by reference, not copied, and is exposed only as Object.
         */
        public Outcome(int target, boolean selected, Integer before, Integer after, List detached) {
            this.target = target;
            this.selected = selected;
            this.before = before;
            this.after = after;
            this.detached = detached;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UsbConfigurationSelection.Outcome)) return false;
            UsbConfigurationSelection.Outcome that = (UsbConfigurationSelection.Outcome) o;
            if (target != that.target) return false;
            if (selected != that.selected) return false;
            if (!Objects.equals(before, that.before)) return false;
            if (!Objects.equals(after, that.after)) return false;
            return detached.equals(that.detached);
        }

        @Override
        public int hashCode() {
            int result = target;
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so this matches
            // hashing the boxed flag.
            result = result * 31 + (selected ? 1231 : 1237);
            // A null before or after adds 0, so null and a configuration whose hash is 0 collide here.
            result = result * 31 + (before == null ? 0 : before.hashCode());
            result = result * 31 + (after == null ? 0 : after.hashCode());
            result = result * 31 + detached.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Outcome(target=" + target + ", selected=" + selected + ", before=" + before + ", after=" + after + ", detached=" + detached + ")";
        }
    }
}
