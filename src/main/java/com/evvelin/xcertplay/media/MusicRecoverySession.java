/*
 * Keeps one packet-recovery session per stream owner in a weakly keyed map, so entries for owners
 * that are no longer referenced can drop out. open checks the negotiated setup and registers a
 * session. receive, handleControl and close look that session up by the same owner, while
 * capacity, tailWait, refill, playbackHead and selectStart find sessions by the identity of their
 * format object. selectStart is what turns automatic mode on, so the automatic-only helpers return
 * their fallbacks until it has run with a start of -1. Every access to the map is synchronized on
 * the map itself.
 */
package com.evvelin.xcertplay.media;

import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.WeakHashMap;

/** Music packet recovery state per stream owner, guarded by the shared session map. */
public final class MusicRecoverySession {

    private static final String TAG = "CarUp-Recovery";
    /**
     * Keyed by the owner token passed to open; a second open with the same token replaces the
     * earlier session.
     */
    private static final Map<Object, MusicRecoverySession> sessions = new WeakHashMap<>();

    /**
     * Set only by selectStart; it gates capacity, tailWait and refill.
     */
    private boolean automatic;
    private final Object format;
    private final int sampleRate;
    private final long latencyMs;

    /**
     * Passed as the control socket to recovery.receive; open supplies the audio socket here.
     */
    private final DatagramSocket control;

    private final MediaPacketRecovery recovery;

    /**
     * Nanoseconds per packet, left at 0 when the setup gave no usable spf; selectStart uses it as
     * the probe interval in automatic mode.
     */
    private long packetDurationNs;

    private long nextReport;

    private String lastReport;

    private MusicRecoverySession(InetAddress host, int port, DatagramSocket control, Object format, long latencyMs, int maxMissing, int sampleRate) {
        this.format = format;
        this.sampleRate = sampleRate;
        this.latencyMs = latencyMs;
        this.control = control;
        this.recovery = new MediaPacketRecovery(host, port, maxMissing, 0x41);

        // The first summary report is due five seconds after creation.
        this.nextReport = SystemClock.elapsedRealtime() + 5000;
    }

    /**
     * Registers nothing unless the setup is a type 102 media stream without redundant audio, the
     * RTSP peer is a unicast non-loopback address and the control port is in 1..65535; missing
     * numeric keys read as -1 and so fail these checks.
     */
    public static void open(Map<?, ?> setup, Object token, DatagramSocket audioSocket, Socket rtspSocket, Object format, int sampleRate) {
        if (rtspSocket == null || setup == null || audioSocket == null
                || number(setup.get("type")) != 102 || !"media".equalsIgnoreCase(String.valueOf(setup.get("audioType")))) return;
        Object redundant = setup.get("redundantAudio");
        if (Boolean.TRUE.equals(redundant) || number(redundant) > 0) return;
        InetAddress host = rtspSocket.getInetAddress();
        long controlPort = number(setup.get("controlPort"));
        if (host == null || host.isAnyLocalAddress() || host.isLoopbackAddress()
                || host.isMulticastAddress() || controlPort < 1 || controlPort > 65535) return;
        long latency = number(setup.get("audioLatencyMs"));
        long packetSamples = number(setup.get("spf"));
        // A missing latency or spf reads as -1 here, which packetLimit maps to its default of 23.
        int maxMissing = packetLimit(latency, packetSamples, sampleRate);
        synchronized (sessions) {
            MusicRecoverySession session = new MusicRecoverySession(host, (int) controlPort,
                    audioSocket, format, latency, maxMissing, sampleRate);
            // Example: spf 352 at 44100 Hz gives 352e9 / 44100 = 7,981,859 ns per packet.
            if (packetSamples > 0 && packetSamples <= 8192 && sampleRate > 0) {
                session.packetDurationNs = packetSamples * 1_000_000_000L / sampleRate;
                session.recovery.setSamplesPerPacket((int) packetSamples);
            }
            sessions.put(token, session);
        }
        Log.i(TAG, "Music retransmission negotiated, control port=" + controlPort
                + " latencyMs=" + latency + " maxMissing=" + maxMissing);
    }

    /**
     * Example with spf 352 at 44100 Hz: 200 ms gives 200*44100/704000 = 12 packets, 500 ms gives
     * 31 capped to 23, and 2000 ms is capped to 1000 ms and gives ceil(44100000/352000) = 126
     * capped to 47. Out-of-range inputs return 23.
     */
    static int packetLimit(long latencyMs, long packetSamples, int sampleRate) {
        if (latencyMs < 0 || latencyMs > 10000 || packetSamples <= 0
                || packetSamples > Integer.MAX_VALUE || sampleRate <= 0) return 23;
        if (latencyMs < 1000) {
            // Short latency: allow as many missing packets as fit in half of it, at most 23.
            return (int) Math.min(23, latencyMs * sampleRate / (packetSamples * 2_000));
        }
        // Otherwise round the latency (capped at one second) up to whole packets, at most 47.
        long cappedLatency = Math.min(latencyMs, 1000);
        return (int) Math.min(47, (cappedLatency * sampleRate + packetSamples * 1000 - 1) / (packetSamples * 1000));
    }

    private static MusicRecoverySession automaticSession(Object format) {
        if (format == null) return null;
        synchronized (sessions) {
            // Returns the first automatic session whose format is the same object; an equal but
            // distinct format object does not match.
            for (MusicRecoverySession session : sessions.values()) {
                if (session.format == format && session.automatic) return session;
            }
        }
        return null;
    }

    public static int capacity(Object format, int bytes, int sampleRate) {
        // In automatic mode the result is at least sampleRate * 2.6, e.g. 114,660 at 44100 Hz;
        // otherwise bytes is returned unchanged.
        return automaticSession(format) == null ? bytes
                : (int) Math.max(bytes, Math.min(Integer.MAX_VALUE, (long) sampleRate * 26L / 10L));
    }

    public static long tailWait(Object format, int recoveredPackets, long fallback) {
        if (recoveredPackets < 1 || automaticSession(format) == null) return fallback;
        // Automatic mode waits longer for a recovered tail, more so after the first one.
        return recoveredPackets == 1 ? 1_700_000_000L : 2_400_000_000L;
    }

    public static int refill(Object format, AudioTrack track, int minimum, int target, int sampleRate) {
        MusicRecoverySession session = automaticSession(format);
        if (session == null || sampleRate <= 0 || minimum <= 0) return target;
        // Each refill in automatic mode widens the recovery window.
        session.recovery.expandWindow();
        // Bytes per frame, taking samples as 16-bit.
        int frame = track.getChannelCount() * 2;
        if (frame <= 0) return target;
        int sixteenMs = (int) Math.min(Integer.MAX_VALUE, (long) sampleRate * (minimum == 1 ? 17L : 24L) / 10L);
        try {
            // Grow the track buffer for the first two refills when it is too small.
            int monoFrames = (int) Math.min(Integer.MAX_VALUE, (long) sixteenMs + sampleRate / 5);
            int monoBytes = (int) Math.min(Integer.MAX_VALUE, (long) monoFrames / frame);
            // The buffer is grown only while minimum is 1 or 2; later calls keep whatever size the
            // track already has.
            if (minimum <= 2 && monoBytes > track.getBufferSizeInFrames()) {
                track.setBufferSizeInFrames(monoBytes);
            }
            int frames = track.getBufferSizeInFrames();
            if (frames <= 0) return target;
            int usableBytes = Math.max(target, sixteenMs);
            // Caps the result at the whole buffer in bytes minus 2048, floored at one frame, so a
            // very small buffer still yields a positive size.
            return (int) Math.min(usableBytes, Math.max((long) frame, frames * (long) frame - 2048L));
        } catch (RuntimeException | LinkageError e) {
            // Resizing is an improvement only. A rejected size must not stop playback.
            return target;
        }
    }

    public static void playbackHead(Object format, long head, int markerBase, boolean repairing) {
        if (format == null) return;
        synchronized (sessions) {
            for (MusicRecoverySession session : sessions.values()) {
                if (session.format != format || session.sampleRate <= 0) continue;
                // The head is cut to int before markerBase is subtracted. Only the first session
                // matching the format is considered, and a reading below zero or beyond five
                // seconds of samples is dropped without an update.
                long played = (int) head - markerBase;
                if (played < 0 || played > session.sampleRate * 5L) return;
                // Example: 22,050 frames played at 44100 Hz report 500,000,000 ns.
                session.recovery.updateReserve(repairing, played * 1_000_000_000L / session.sampleRate, System.nanoTime());
                return;
            }
        }
    }

    public static int selectStart(Object format, int requestedStartMs) {
        if (format == null) return requestedStartMs;
        synchronized (sessions) {
            for (MusicRecoverySession session : sessions.values()) {
                if (session.format != format) continue;
                // Automatic mode needs a request of -1 and a negotiated latency of at least one
                // second; it then forces a 1000 ms start and probes once per packet duration.
                session.automatic = requestedStartMs == -1 && session.latencyMs >= 1000;
                session.recovery.setProbeInterval(session.automatic ? session.packetDurationNs : 0);
                if (session.automatic) requestedStartMs = 1000;
                if (requestedStartMs >= 0) {
                    // Wait half the start delay (5 to 500 ms) for missing packets, and no more
                    // than half of a latency below one second.
                    int wait = Math.min(500, Math.max(5, requestedStartMs / 2));
                    if (session.latencyMs > 0 && session.latencyMs < 1000) {
                        wait = Math.min(wait, Math.max(5, (int) session.latencyMs / 2));
                    }
                    session.recovery.setWaitMs(wait);
                    Log.i(TAG, "Music output startMs=" + requestedStartMs + " repairWaitMs=" + wait);
                }
                // A -1 request without automatic mode comes back as -1 and leaves the wait
                // unchanged.
                return requestedStartMs;
            }
        }
        return requestedStartMs;
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : -1L;
    }

    private static MusicRecoverySession get(Object owner) {
        synchronized (sessions) { return sessions.get(owner); }
    }

    /**
     * Without a session this is a plain blocking receive; with one, recovery.receive fills the
     * packet. Returns a status line at most every five seconds and only when the summary changed,
     * otherwise null.
     */
    public static String receive(Object owner, DatagramSocket socket, DatagramPacket packet) throws IOException {
        MusicRecoverySession session = get(owner);
        if (session == null) {
            socket.receive(packet);
            return null;
        }
        session.recovery.receive(socket, session.control, packet);
        long now = SystemClock.elapsedRealtime();
        if (now >= session.nextReport) {
            session.nextReport = now + 5_000;
            String summary = session.recovery.summary();
            if (!summary.equals(session.lastReport)) {
                session.lastReport = summary;
                Log.i(TAG, summary);
                return "Receive: music recovery " + summary;
            }
        }
        return null;
    }

    public static void handleControl(Object owner, DatagramPacket packet) {
        MusicRecoverySession session = get(owner);
        if (session != null) session.recovery.acceptControl(packet);
    }

    public static void close(Object owner) {
        MusicRecoverySession session;
        synchronized (sessions) { session = sessions.remove(owner); }
        if (session != null) Log.i(TAG, "Music stream ended: " + session.recovery.summary());
    }
}
