package com.evvelin.xcertplay.airplay;

import androidx.core.util.ObjectsCompat;

import java.util.ArrayList;
import java.util.List;

import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;

/** The encrypted control channel: ChaCha20-Poly1305 frames whose 2-byte little-endian plaintext
 *  length doubles as the AAD. Keeps independent counters for each direction. */
public final class ControlCipher {
    /**
     * Each direction has its own key and its own nonce counter, so the two counters never need to
     * stay in step with each other.
     */
    public final byte[] readKey;        // key for what the iPhone sends us
    public final byte[] writeKey;       // key for what we send the iPhone
    public long readCounter;
    public long writeCounter;

    public ControlCipher(byte[] readKey, byte[] writeKey) {
        this.readKey = readKey;
        this.writeKey = writeKey;
    }

    /** Decrypts as many complete frames as [data] holds; the incomplete tail goes in rest. */
    public final ControlCipher.Decrypted decrypt(byte[] data) throws InvalidCipherTextException {
        List<byte[]> plaintexts = new ArrayList<byte[]>();
        int offset = 0;
        while (data.length - offset >= 2) {
            // Little-endian length of the plaintext. For example, bytes 0x10 0x00 give 16, so the
            // whole frame is 2 + 16 + 16 = 34 bytes.
            int len = (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
            int frameEnd = offset + 2 + len + 16;     // len byte pair, ciphertext, auth tag
            if (data.length < frameEnd) break;        // incomplete: wait for the next chunk
            byte[] aad = Arrays.copyOfRange(data, offset, offset + 2);
            byte[] ct = Arrays.copyOfRange(data, offset + 2, frameEnd);
            plaintexts.add(AirPlayCrypto.chachaOpen(readKey, AirPlayCrypto.nonce64(readCounter), ct, aad));
            // A counter value is used only once it has opened a frame, so it stays in step with
            // the sender's counter.
            readCounter++;
            offset = frameEnd;
        }
        byte[] full = ObjectsCompat.concatBytes(plaintexts.toArray(new byte[0][]));
        // The rest always begins at a frame boundary, so it can be placed in front of the next
        // chunk.
        byte[] rest = Arrays.copyOfRange(data, offset, data.length);
        return new ControlCipher.Decrypted(full, rest);
    }

    public final byte[] encrypt(byte[] data) throws InvalidCipherTextException {
        List<byte[]> out = new ArrayList<byte[]>();
        int offset = 0;
        while (true) {
            // Each frame holds at most 16384 plaintext bytes. For example, 40000 bytes become
            // frames of 16384, 16384 and 7232 bytes.
            int end = Math.min(offset + 16384, data.length);
            byte[] chunk = Arrays.copyOfRange(data, offset, end);
            // The 16384 cap fits in these two little-endian bytes, which are also the AAD.
            byte[] len = new byte[]{ (byte) chunk.length, (byte) (chunk.length >>> 8) };
            byte[] ct = AirPlayCrypto.chachaSeal(writeKey, AirPlayCrypto.nonce64(writeCounter), chunk, len);
            out.add(len);
            out.add(ct);
            writeCounter++;
            offset = end;
            // The test comes after the first pass, so empty data still yields one zero-length
            // frame of 18 bytes.
            if (offset >= data.length) break;
        }
        return ObjectsCompat.concatBytes(out.toArray(new byte[0][]));
    }

    /** [data] is the decrypted plaintext of all complete frames, [rest] the incomplete tail. */
    public static final class Decrypted {
        public final byte[] data;
        public final byte[] rest;

        /**
         * The data holds the plaintext of every complete frame, joined in order. The rest holds the
         * bytes still waiting for more input.
         */
        public Decrypted(byte[] data, byte[] rest) { this.data = data; this.rest = rest; }

        @Override public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ControlCipher.Decrypted)) return false;
            ControlCipher.Decrypted o = (ControlCipher.Decrypted) other;
            return Arrays.equals(data, o.data) && Arrays.equals(rest, o.rest);
        }

        /**
         * The hash is built from the contents of both arrays.
         */
        @Override public final int hashCode() { return Arrays.hashCode(data) * 31 + Arrays.hashCode(rest); }

        @Override public final String toString() {
            return "Decrypted(data=" + Arrays.toString(data) + ", rest=" + Arrays.toString(rest) + ")";
        }
    }
}
