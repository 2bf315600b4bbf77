package com.evvelin.xcertplay.usbbt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

/**
 * What the dongle presents to the iPhone: its name, class of device, the
 * RFCOMM channel iAP2 is served on, and its IO capability.
 */
public final class UsbBtIdentity {
    public static final UUID IAP2_ACCESSORY_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff");
    public static final UUID IAP2_IPHONE_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe");
    public static final UUID CARPLAY_UUID = UUID.fromString("ec884348-cd41-40a2-9727-575d50bf1fd3");
    public final String name;
    public final int classOfDevice;
    public final int iap2RfcommChannel;
    public final int ioCapability;

    public UsbBtIdentity(final String name, final int classOfDevice, final int iap2RfcommChannel, final int ioCapability) {
        super();
        this.name = name;
        this.classOfDevice = classOfDevice;
        this.iap2RfcommChannel = iap2RfcommChannel;
        this.ioCapability = ioCapability;
    }

    /** Writes one EIR field: length, type, value. */
    public static final void writeField(final ByteArrayOutputStream buffer, final int type, final byte[] value) throws IOException {
        // The length byte counts the type byte too, e.g. a 3-byte value writes 4, the type, then 3
        // bytes. Only the low 8 bits are written, so values must stay under 255 bytes.
        buffer.write(value.length + 1);
        buffer.write(type);
        buffer.write(value);
    }

    /** One init step; the opcode is the little-endian first two bytes of the command. */
    public static final InitStep initStep(final String name, final boolean required, final byte[] payload) {
        // The payload needs at least two bytes, e.g. 0x03, 0x0C give opcode 0x0C03.
        final int opcode = payload[0] & 0xff | (payload[1] & 0xff) << 8;
        // The builder ignores its argument and returns the same array every time.
        final Function1<Object, byte[]> build = ignored -> payload;
        return new InitStep(name, opcode, required, build);
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof UsbBtIdentity == false)
            return false;

        UsbBtIdentity otherIdentity = (UsbBtIdentity)other;
        if (Objects.equals(this.name, otherIdentity.name) == false)
            return false;

        if (this.classOfDevice != otherIdentity.classOfDevice)
            return false;

        if (this.iap2RfcommChannel != otherIdentity.iap2RfcommChannel)
            return false;

        return this.ioCapability == otherIdentity.ioCapability;
    }

    /**
     * The extended inquiry response: the name field (shortened if it does not
     * fit), followed by the iAP2 and CarPlay UUID fields and, if given, field type 10.
     */
    public final byte[] extendedInquiryResponse(final Integer signalQuality) {
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // This is the 16-byte UUID followed by its byte-reversed copy, 32 bytes in all.
            writeField(buffer, 6, ArraysKt.plus(DataElementCodec.uuidBigEndian(IAP2_ACCESSORY_UUID),
                    ArraysKt.reversedArray(DataElementCodec.uuidBigEndian(IAP2_ACCESSORY_UUID))));
            final UUID uuid = CARPLAY_UUID;
            // Reversing the big-endian bytes puts the least significant byte first.
            writeField(buffer, 7, ArraysKt.reversedArray(DataElementCodec.uuidBigEndian(uuid)));

            if (signalQuality != null) {
                // Only the low 8 bits are sent, e.g. -4 becomes 0xFC.
                writeField(buffer, 10, new byte[]{ (byte)signalQuality.intValue() });
            }
            // The other fields take 34 + 18 bytes, plus 3 with signalQuality, so the name may use
            // 240 - 52 - 2 = 186 bytes, or 183 with signalQuality.
            final int maxNameLength = 240 - buffer.size() - 2;
            byte[] nameField = this.name.getBytes(Charsets.UTF_8);
            byte type = 9;
            if (nameField.length > maxNameLength) {
                nameField = HciCommands.INSTANCE.utf8Prefix(maxNameLength, this.name);
                // A name that has been cut is sent as type 8, while a complete name is sent as
                // type 9.
                type = (byte)8;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The name field goes first, even though it is sized from the fields built before it.
            writeField(out, type, nameField);

            out.write(buffer.toByteArray());

            byte[] fields = out.toByteArray();
            return fields;
        } catch (Throwable thrown) {
            // This passes the IOException from write(byte[]) on without declaring it.
            throw rethrow(thrown);
        }
    }

    @Override
    public final int hashCode() {
        int i = this.name.hashCode() * 31 + this.classOfDevice;
        return (31 * (31 * (31 * i + this.iap2RfcommChannel) + this.ioCapability)) + 0;
    }

    @Override
    public final String toString() {
        return "UsbBtIdentity(name=" + this.name + ", classOfDevice=" + this.classOfDevice + ", iap2RfcommChannel=" + this.iap2RfcommChannel + ", ioCapability=" + this.ioCapability + ", deviceId=null)";
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** One HCI command of the init sequence, with the function that builds it. */
    public static final class InitStep {
        public final String name;
        public final int opcode;
        public final boolean required;
        /**
         * This builds the command bytes, and steps made by initStep ignore its argument.
         */
        public final Function1 build;

        public InitStep(final String name, final int opcode, final boolean required, final Function1 build) {
            this.name = name;
            this.opcode = opcode;
            this.required = required;
            this.build = build;
        }
    }
}
