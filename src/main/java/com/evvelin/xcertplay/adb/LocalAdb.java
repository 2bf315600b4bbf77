package com.evvelin.xcertplay.adb;

import com.evvelin.xcertplay.network.NetworkAdbPersistence;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * ADB client for the device's own adbd on {@code 127.0.0.1}.
 *
 * <p>Dials {@code host:port}, performs the ADB handshake as a client (signing the auth token and,
 * when asked to, falling back to sending the public key so the user can approve it), and exposes
 * {@link #shell}. Synchronous — call off the main thread; a connect that waits for approval may
 * block until the user answers the "Allow USB debugging?" dialog.
 */
public final class LocalAdb implements Closeable {

    public final KeyPair key;
    public final String host;
    public final int port;

    public Socket socket;
    public InputStream input;
    public OutputStream output;
    public int nextStreamId = 1;

    /**
     * @param key          this app's RSA key pair used for ADB authentication.
     * @param port         adbd port, used unless the default is selected in {@code defaultsMask}.
     * @param defaultsMask bit 4 set selects the default port 5555.
     */
    public LocalAdb(KeyPair key, int port, int defaultsMask) {

        int resolvedPort = (defaultsMask & 4) != 0 ? NetworkAdbPersistence.PORT : port;
        this.key = key;
        this.host = "127.0.0.1";
        this.port = resolvedPort;
    }

    /**
     * Connect + handshake, reporting *what* stopped the session.
     *
     * <p>adbd first sends an auth token, which is signed with this app's key. If adbd knows the
     * key it answers with CNXN ({@link Access#READY}). Otherwise, with {@code waitForApproval}
     * set, the public key is sent and the user gets up to 60 s to approve it on screen.
     *
     * @param waitForApproval when {@code true}, fall back to sending the public key and waiting for
     *                        the user's approval; a receive timeout is then reported as
     *                        {@link Access#NOT_APPROVED} instead of {@link Access#UNREACHABLE}.
     */
    public synchronized Access connect(boolean waitForApproval) {

        if (socket != null && !socket.isClosed()) return Access.READY;
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 2000);
            // Default per-packet receive timeout for the handshake and for services.
            s.setSoTimeout(5000);
            s.setTcpNoDelay(true);
            socket = s;
            input = s.getInputStream();
            output = s.getOutputStream();

            // CNXN: protocol version 0x01000000, max payload 256 KiB.
            send(new AdbPacket(0x4e584e43, 0x01000000,
                    "host::\u0000".getBytes(Charsets.UTF_8), 262144));
            Access access = handshake(waitForApproval);
            if (access != Access.READY) closeQuietly();
            return access;
        } catch (SocketTimeoutException e) {
            closeQuietly();
            // waitForApproval=true: the user did not approve the key in time.
            // waitForApproval=false: adbd did not answer in time.
            return waitForApproval ? Access.NOT_APPROVED : Access.UNREACHABLE;
        } catch (IOException e) {
            closeQuietly();
            return Access.UNREACHABLE;
        }
    }

    public Access handshake(boolean waitForApproval) throws IOException {

        AdbPacket msg = receive();
        switch (msg.command) {
            case 0x534c5453: // STLS
                return Access.UNSUPPORTED;
            case 0x4e584e43: // CNXN
                return Access.READY;
            case 0x48545541: // AUTH
                break;
            default:
                return Access.UNREACHABLE;
        }

        // Only an auth token request (type 1) can be answered.
        if (msg.arg0 != 1) return Access.UNREACHABLE;

        // Phase 1: sign the token. A known key yields CNXN right away.
        byte[] signature;
        try {
            Signature signer = Signature.getInstance("NONEwithRSA");
            signer.initSign(key.getPrivate());
            signer.update(ArraysKt.plus(AdbKeys.SHA1_DIGEST_INFO, (byte[]) msg.payload));
            signature = signer.sign();
        } catch (GeneralSecurityException e) {
            throw rethrowUnchecked(e);
        }
        send(new AdbPacket(0x48545541, 2, signature, 0)); // AUTH, type 2 = signature

        if (receive().command == 0x4e584e43) return Access.READY;
        if (!waitForApproval) return Access.NOT_APPROVED;

        // Phase 2: push the public key in adbd's format (Base64 of the RSA key struct plus a
        // comment) so the user can approve it.
        RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
        BigInteger modulus = publicKey.getModulus();
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        // -n^-1 mod 2^32
        BigInteger n0inv = r32.subtract(modulus.mod(r32).modInverse(r32));
        // R^2 mod n with R = 2^2048
        BigInteger rr = BigInteger.ONE.shiftLeft(4096).mod(modulus);
        ByteBuffer keyStruct = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        keyStruct.putInt(64); // modulus length in 32-bit words
        keyStruct.putInt(n0inv.intValue());
        keyStruct.put(AdbKeys.littleEndian(modulus));
        keyStruct.put(AdbKeys.littleEndian(rr));
        keyStruct.putInt(publicKey.getPublicExponent().intValue());
        byte[] adbPublicKey = (Base64.getEncoder().encodeToString(keyStruct.array())
                + " renbedor@headunit\u0000").getBytes(Charsets.UTF_8);
        send(new AdbPacket(0x48545541, 3, adbPublicKey, 0)); // AUTH, type 3 = RSA public key

        // Wait up to 60 s for the user to tap Allow, then adbd sends CNXN.
        if (socket != null) socket.setSoTimeout(60_000);
        AdbPacket reply = receive();
        if (socket != null) socket.setSoTimeout(5000);
        return reply.command == 0x4e584e43 ? Access.READY : Access.NOT_APPROVED;
    }

    /** Open {@code service} on a fresh stream; returns its (trimmed) output, or {@code null} on
     *  connect or I/O failure, or an empty string if the service produced no output.
     *
     *  @param timeoutMs per-packet receive timeout in milliseconds; 5000 keeps the socket's
     *      default. */
    public String openService(int timeoutMs, String service) {

        if ((socket == null || socket.isClosed()) && connect(false) != Access.READY) return null;
        Integer prev;
        try {
            prev = socket != null ? socket.getSoTimeout() : null;
        } catch (Throwable t) { prev = null; }

        if (timeoutMs != 5000) {
            // Override the per-packet timeout only when the caller requests a non-default value.
            // The finally block restores it.
            try { if (socket != null) socket.setSoTimeout(timeoutMs); } catch (Throwable ignored) { /* no-op */ }
        }
        try {
            final int id = nextStreamId++;
            // OPEN
            send(new AdbPacket(0x4e45504f, id, (service + "\u0000").getBytes(Charsets.UTF_8), 0));
            final StringBuilder out = new StringBuilder();
            int remoteId = 0;
            boolean done = false;
            while (!done) {
                final AdbPacket p = receive();
                final int clientCommand = p.command;
                if (clientCommand == 0x59414b4f && p.arg1 == id) { // OKAY
                    remoteId = p.arg0;
                } else if (clientCommand == 0x45545257 && p.arg1 == id) { // WRTE
                    out.append(new String((byte[]) p.payload, Charsets.UTF_8));
                    send(new AdbPacket(0x59414b4f, id, new byte[0], p.arg0));
                } else if (clientCommand == 0x45534c43 && p.arg1 == id) { // CLSE
                    if (remoteId != 0) { // answer the close only once the remote stream id is known
                        send(new AdbPacket(0x45534c43, id, new byte[0], remoteId));
                    }
                    done = true;
                } else if (clientCommand == 0x45545257) {
                    // Data for a stream this call didn't open: close that stream.
                    send(new AdbPacket(0x45534c43, p.arg1, new byte[0], p.arg0));
                }
            }
            return StringsKt.trim(out).toString();
        } catch (IOException e) {
            closeQuietly();
            return null;
        } finally {
            // Restore the previous per-packet timeout.
            if (timeoutMs != 5000 && prev != null) {
                try { if (socket != null) socket.setSoTimeout(prev); } catch (Throwable ignored) { /* no-op */ }
            }
        }
    }

    public AdbPacket receive() throws IOException {

        InputStream in = input;
        if (in == null) throw new IOException("not connected");
        byte[] head = new byte[24];
        int off = 0;
        while (off < head.length) {
            int n = in.read(head, off, head.length - off);
            if (n < 0) throw new EOFException("ADB stream ended");
            off += n;
        }
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        final int command = b.getInt();
        final int arg0 = b.getInt();
        final int arg1 = b.getInt();
        final int len = b.getInt();
        b.getInt(); // checksum, ignored
        final int magic = b.getInt();
        if (magic != ~command || len < 0 || len >= 262145) {
            throw new IOException("bad ADB header");
        }
        final byte[] payload = new byte[len];
        off = 0;
        while (off < payload.length) {
            int n = in.read(payload, off, payload.length - off);
            if (n < 0) throw new EOFException("ADB stream ended");
            off += n;
        }
        return new AdbPacket(command, arg0, payload, arg1);
    }

    public void send(AdbPacket p) throws IOException {

        OutputStream out = output;
        if (out == null) throw new IOException("not connected");
        byte[] payload = (byte[]) p.payload;
        ByteBuffer b = ByteBuffer.allocate(24 + payload.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(p.command);
        b.putInt(p.arg0);
        b.putInt(p.arg1);
        b.putInt(payload.length);
        int checksum = 0;
        for (byte bb : payload) checksum += bb & 0xFF;
        b.putInt(checksum);
        b.putInt(~p.command);
        b.put(payload);
        out.write(b.array());
        out.flush();
    }

    /** Run a shell command over ADB and return its output (trimmed). {@code null} on failure. */
    public synchronized String shell(String command) {

        return openService(5000, "shell:" + command);
    }

    /** Like {@link #shell}, for commands that may stay silent for longer (30 s per packet). */
    public synchronized String slowShell(String command) {

        return openService(30_000, "shell:" + command);
    }

    public void closeQuietly() {

        try { if (socket != null) socket.close(); } catch (Throwable ignored) { /* no-op: best-effort teardown */ }
        socket = null;
        input = null;
        output = null;
        nextStreamId = 1;
    }

    @Override public synchronized void close() { closeQuietly(); }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Outcome of an ADB connect/handshake attempt ({@link LocalAdb#connect}).
     *
     * <ul>
     *   <li><b>{@link #READY}</b> — adbd accepted the connection.</li>
     *   <li><b>{@link #NOT_APPROVED}</b> — adbd is reachable but this key was not approved.</li>
     *   <li><b>{@link #UNREACHABLE}</b> — TCP connect failed, an I/O error occurred, or adbd sent
     *       an unexpected reply.</li>
     *   <li><b>{@link #UNSUPPORTED}</b> — adbd requested STLS (adb-over-TLS); not implemented.</li>
     * </ul>
     */
    public enum Access {
        READY,
        NOT_APPROVED,
        UNREACHABLE,
        UNSUPPORTED
    }

    public enum RootResult {
        ALREADY_ROOT,
        RESTARTED,
        UNSUPPORTED,
        FAILED,
    }
}
