package com.evvelin.xcertplay.transport;

import java.util.ArrayList;
/**
 * Holder of the parsed raw USB descriptor records: Configuration and Interface.
 */
public abstract class UsbDescriptorParser {
    private UsbDescriptorParser() {}

    /**
     * A USB configuration: its configuration value and the interfaces declared for it.
     */
    public static final class Configuration {
        public final int value;
        public final ArrayList<Interface> interfaces;

        /**
         * interfaces is kept by reference and must not be null. equals and hashCode read it, so later
         * changes to the list change both.
         */
        public Configuration(int value, ArrayList<Interface> interfaces) {
            this.value = value;
            this.interfaces = interfaces;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UsbDescriptorParser.Configuration)) return false;
            UsbDescriptorParser.Configuration that = (UsbDescriptorParser.Configuration) o;
            if (this.value != that.value) return false;
            // List equality depends on order, so the same interfaces in another order are unequal.
            return this.interfaces.equals(that.interfaces);
        }

        @Override
        public int hashCode() {
            int result = value;
            result = result * 31 + interfaces.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Configuration(value=" + value + ", interfaces=" + interfaces + ")";
        }
    }

    /**
     * A single USB interface descriptor. Each alternate setting is a separate entry sharing
     * the same {@code number}.
     */
    public static final class Interface {
        public final int number;
        public final int alternateSetting;
        public final int interfaceClass;
        public final int interfaceSubclass;
        public final int interfaceProtocol;
        public final int flatIndex;

        /**
         * Equality covers every field, flatIndex included, so two entries with identical descriptor
         * values at different positions are unequal.
         */
        public Interface(int number, int alternateSetting, int interfaceClass, int interfaceSubclass, int interfaceProtocol, int flatIndex) {
            this.number = number;
            this.alternateSetting = alternateSetting;
            this.interfaceClass = interfaceClass;
            this.interfaceSubclass = interfaceSubclass;
            this.interfaceProtocol = interfaceProtocol;
            this.flatIndex = flatIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UsbDescriptorParser.Interface)) return false;
            UsbDescriptorParser.Interface that = (UsbDescriptorParser.Interface) o;
            if (this.number != that.number) return false;
            if (this.alternateSetting != that.alternateSetting) return false;
            if (this.interfaceClass != that.interfaceClass) return false;
            if (this.interfaceSubclass != that.interfaceSubclass) return false;
            if (this.interfaceProtocol != that.interfaceProtocol) return false;
            return this.flatIndex == that.flatIndex;
        }

        @Override
        public int hashCode() {
            // For example, number 0, alternateSetting 1, class, subclass and protocol 0, and flatIndex
            // 2 hash to 31^4 + 2 = 923523.
            int result = number;
            result = result * 31 + alternateSetting;
            result = result * 31 + interfaceClass;
            result = result * 31 + interfaceSubclass;
            result = result * 31 + interfaceProtocol;
            result = result * 31 + flatIndex;
            return result;
        }

        @Override
        public String toString() {
            return "Interface(number=" + number + ", alternateSetting=" + alternateSetting + ", interfaceClass=" + interfaceClass + ", interfaceSubclass=" + interfaceSubclass + ", interfaceProtocol=" + interfaceProtocol + ", flatIndex=" + flatIndex + ")";
        }
    }
}
