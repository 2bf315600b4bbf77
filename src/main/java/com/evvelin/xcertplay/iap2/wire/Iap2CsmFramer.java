package com.evvelin.xcertplay.iap2.wire;

import java.util.Arrays;

/**
 * The receive side of an iAP2 link: bytes read from the transport go into {@link #link} with
 * {@link #append} (the session takes whole link packets out of it), and the payloads of
 * control-session packets go in with {@link #appendControl} until {@link #nextFrame} finds a whole
 * 0x4040 message. Also the link packet's layout constants and the detect sequence.
 */
public final class Iap2CsmFramer {
    /** Start of packet, length (u16, whole packet), control, sequence, acknowledgement, session, header checksum. */
    public static final int HEADER_LENGTH = 9;
    public static final int CONTROL_SYN = 0x80;
    public static final int CONTROL_ACK = 0x40;
    public static final int CONTROL_EAK = 0x20;
    public static final int CONTROL_RST = 0x10;
    public static final int CONTROL_SLP = 0x08;
    /** Sent by the accessory, and answered in kind by the phone, before the link is synchronised. */
    public static final byte[] DETECT = {(byte) 0xFF, 0x55, 0x02, 0x00, (byte) 0xEE, 0x10};

    /** Link bytes not yet taken as packets. */
    public final ReceiveBuffer link = new ReceiveBuffer(0);
    private final ReceiveBuffer control = new ReceiveBuffer(1);

    /** One link packet as received. */
    public static final class Packet {
        public final int control;
        public final int sequence;
        public final int acknowledgement;
        public final int sessionId;
        public final byte[] payload;

        public Packet(int control, int sequence, int acknowledgement, int sessionId, byte[] payload) {
            this.control = control;
            this.sequence = sequence;
            this.acknowledgement = acknowledgement;
            this.sessionId = sessionId;
            this.payload = payload;
        }

        public boolean has(int flag) {
            return (control & flag) != 0;
        }
    }

    /** Queues bytes read from the transport. */
    public void append(byte[] data) throws Iap2ProtocolException {
        put(link, data, "link");
    }

    /** Queues the payload of a control-session packet. */
    public void appendControl(byte[] payload) throws Iap2ProtocolException {
        put(control, payload, "control session");
    }

    private static void put(ReceiveBuffer buffer, byte[] data, String what) throws Iap2ProtocolException {
        if (data.length > buffer.remainingCapacity()) {
            throw new Iap2ProtocolException("iAP2 " + what + " receive buffer overflow", null);
        }
        System.arraycopy(data, 0, buffer.bytes, buffer.tail, data.length);
        buffer.tail += data.length;
    }

    /** Drops a detect sequence waiting at the head of the link bytes; true when there was one. */
    public boolean takeDetect() {
        if (link.getSize() < DETECT.length) {
            return false;
        }
        for (int i = 0; i < DETECT.length; i++) {
            if (link.bytes[link.head + i] != DETECT[i]) {
                return false;
            }
        }
        link.discard(DETECT.length);
        return true;
    }

    /** The next whole 0x4040 control message, or null until more of it arrives. */
    public Iap2Frame nextFrame() throws Iap2ProtocolException {
        if (control.getSize() < 6) {
            return null;
        }
        byte[] b = control.bytes;
        int h = control.head;
        if ((b[h] & 0xFF) != 0x40 || (b[h + 1] & 0xFF) != 0x40) {
            throw new Iap2ProtocolException("iAP2 control message does not start with 0x4040", null);
        }
        int length = ((b[h + 2] & 0xFF) << 8) | (b[h + 3] & 0xFF);
        if (length < 6) {
            throw new Iap2ProtocolException("iAP2 control message length " + length + " is below its header", null);
        }
        if (control.getSize() < length) {
            return null;
        }
        byte[] whole = control.take(length);
        int messageId = ((whole[4] & 0xFF) << 8) | (whole[5] & 0xFF);
        return new Iap2Frame(messageId, Arrays.copyOfRange(whole, 6, length));
    }

    public static final class ReceiveBuffer {
        private static final int capacity = 65535;

        public int head;
        public int tail;
        // Selects which buffer variant this instance is; all variants behave the same.
        public final int variant;
        public final byte[] bytes;

        public ReceiveBuffer(int variant) {
            this.variant = variant;
            this.bytes = new byte[capacity];
        }

        /**
         * Unread bytes lie in bytes[head, tail), with 0 <= head <= tail <= capacity.
         */
        public int getSize() {
            return tail - head;
        }

        public final int remainingCapacity() {
            // Compacting first means space freed by consumed bytes counts, so calling this may shift
            // data.
            compact();
            return capacity - tail;
        }

        /**
         * Copies the first length unread bytes out and consumes them; length outside 0..getSize()
         * throws.
         */
        public byte[] take(int length) {
            if (length < 0 || length > getSize()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            byte[] result = Arrays.copyOfRange(bytes, head, head + length);
            discard(length);
            return result;
        }

        public final void discard(int length) {
            if (length < 0 || length > getSize()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            head += length;
            // Resetting once empty keeps later appends at the start without a copy.
            if (head == tail) {
                head = 0;
                tail = 0;
            }
        }

        // Moves the unread bytes to the start of the buffer.
        private void compact() {
            if (head == 0) {
                return;
            }
            if (head < tail) {
                System.arraycopy(bytes, head, bytes, 0, tail - head);
            }
            tail -= head;
            head = 0;
        }
    }
}
