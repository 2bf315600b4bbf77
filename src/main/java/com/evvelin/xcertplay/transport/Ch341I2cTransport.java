package com.evvelin.xcertplay.transport;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * I2C over a CH341 bridge's stream command: each USB packet is 32 bytes, starts with 0xAA and ends
 * with 0x00 (padded). Inside, 0x74 is a start condition, 0x75 a stop, 0x6N sets the clock, 0x80
 * followed by one byte sends that byte and answers with its acknowledge bit (bit 7 set = NACK),
 * 0x81 followed by one byte sends it without an answer, and 0xC0 | n reads n bytes (0xC0 alone
 * reads the last byte and NACKs it). Packets are laid out as WNafUtil3 role 9 builds them.
 */
public final class Ch341I2cTransport implements I2cTransport {
    private static final int PACKET_SIZE = 32;
    private static final int TIMEOUT_MILLIS = 1000;

    private final Ch341UsbHost.Session session;
    private final Object lock = new Object();
    private boolean speedSet;
    private final Ch341I2cSpeed speed;

    public Ch341I2cTransport(Ch341UsbHost.Session session) {
        this(session, Ch341I2cSpeed.KHZ_100);
    }

    public Ch341I2cTransport(Ch341UsbHost.Session session, Ch341I2cSpeed speed) {
        this.session = session;
        this.speed = speed;
    }

    @Override
    public byte[] transaction(int address7, byte[] write, int readLength) throws I2cTransportException {
        UsbBluetoothHci.INSTANCE.validateTransaction(address7, write, readLength);
        synchronized (lock) {
            Stream stream = new Stream();
            if (!speedSet) {
                stream.command(new byte[] {(byte) speed.getCommand()});
            }
            int acks = 0;
            if (write.length > 0) {
                stream.startAndWrite((byte) (address7 << 1), write);
                acks = 1 + write.length;
            }
            if (readLength > 0) {
                stream.startAndWrite((byte) ((address7 << 1) | 1), new byte[0]);
                int left = readLength;
                while (left > 1) {
                    int chunk = Math.min(left - 1, 31);
                    stream.command(new byte[] {(byte) (0xC0 | chunk)});
                    left -= chunk;
                }
                stream.command(new byte[] {(byte) 0xC0});
            }
            stream.command(new byte[] {0x75});
            InstructionLengths lengths = new InstructionLengths(acks, readLength);
            for (byte[] packet : stream.finish()) {
                session.write(packet, TIMEOUT_MILLIS);
            }
            speedSet = true;
            byte[] answer = readAnswer(lengths.writtenBytes + lengths.dataBytes);
            for (int i = 0; i < lengths.writtenBytes; i++) {
                if ((answer[i] & 0x80) != 0) {
                    // The first byte sent is the address: a NACK there means nothing answers at it.
                    throw new I2cTransportException.Nack(
                        i == 0 ? "I2C address 0x" + Integer.toHexString(address7) + " not acknowledged"
                               : "I2C byte " + i + " not acknowledged by 0x" + Integer.toHexString(address7),
                        i == 0 ? I2cNackKind.ADDRESS : I2cNackKind.REMOTE, null);
                }
            }
            byte[] data = new byte[lengths.dataBytes];
            System.arraycopy(answer, lengths.writtenBytes, data, 0, lengths.dataBytes);
            return data;
        }
    }

    private byte[] readAnswer(int expected) throws I2cTransportException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        long deadline = System.nanoTime() + TIMEOUT_MILLIS * 1_000_000L;
        while (answer.size() < expected) {
            if (System.nanoTime() >= deadline) {
                throw new I2cTransportException.Nack(
                    "CH341 answered " + answer.size() + " of " + expected + " bytes", I2cNackKind.TIMEOUT, null);
            }
            byte[] chunk = session.read(expected - answer.size(), TIMEOUT_MILLIS);
            answer.write(chunk, 0, chunk.length);
        }
        return answer.toByteArray();
    }

    /** Builds the 32-byte packets: a packet is always pending, and each one starts with 0xAA. */
    static final class Stream {
        private final List<byte[]> done = new ArrayList<>();
        private ByteArrayOutputStream pending = fresh();

        private static ByteArrayOutputStream fresh() {
            ByteArrayOutputStream packet = new ByteArrayOutputStream(PACKET_SIZE);
            packet.write(0xAA);
            return packet;
        }

        // One byte is kept free for the terminator, so a packet never goes past 32 bytes.
        void command(byte[] bytes) {
            if (pending.size() + bytes.length + 1 > PACKET_SIZE) {
                finishIntermediate();
            }
            pending.write(bytes, 0, bytes.length);
        }

        // The start and the first pair go in one packet.
        void startAndWrite(byte address, byte[] data) {
            if (pending.size() + 4 > PACKET_SIZE) {
                finishIntermediate();
            }
            pending.write(0x74);
            if (data.length == 0) {
                command(new byte[] {(byte) 0x81, address});
            } else {
                command(new byte[] {(byte) 0x80, address});
                for (byte b : data) {
                    command(new byte[] {(byte) 0x80, b});
                }
            }
        }

        void finishIntermediate() {
            pending.write(0);
            byte[] packet = new byte[PACKET_SIZE];
            byte[] filled = pending.toByteArray();
            System.arraycopy(filled, 0, packet, 0, filled.length);
            done.add(packet);
            pending = fresh();
        }

        List<byte[]> finish() {
            finishIntermediate();
            return done;
        }
    }

    public static final class InstructionLengths {
       /**
        * dataBytes counts a subset of writtenBytes, so it is expected not to exceed it; nothing here
        * checks that.
        */
       public final int writtenBytes;
       public final int dataBytes;

       public InstructionLengths(int writtenBytes, int dataBytes) {
          this.writtenBytes = writtenBytes;
          this.dataBytes = dataBytes;
       }

       @Override
       public final String toString() {
          StringBuilder builder = new StringBuilder("InstructionLengths(writtenBytes=");
          builder.append(this.writtenBytes);
          builder.append(", dataBytes=");
          builder.append(this.dataBytes);
          builder.append(")");
          return builder.toString();
       }

       @Override
       public final int hashCode() {
          // Example: (10, 4) hashes to 10*31 + 4 = 314. Different pairs can collide, such as (0, 31)
          // and (1, 0), which equals still tells apart.
          return this.writtenBytes * 31 + this.dataBytes;
       }

       @Override
       public final boolean equals(Object other) {
          if (this == other) {
             return true;
          } else if (!(other instanceof InstructionLengths)) {
             return false;
          } else {
             InstructionLengths lengths = (InstructionLengths) other;
             if (this.writtenBytes != lengths.writtenBytes) {
                return false;
             } else {
                // Equal only when both counts match.
                return this.dataBytes == lengths.dataBytes;
             }
          }
       }
    }
}
