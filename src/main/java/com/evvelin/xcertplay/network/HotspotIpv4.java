package com.evvelin.xcertplay.network;

import com.renbedor.v11.RecoveryUi;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Waits for an explicit IPv4 hotspot address when the user selected IPv4-only mode. */
public final class HotspotIpv4 {
    /**
     * These prefixes mark user-facing text inside exception messages; visibleReason strips them,
     * checking MISSING first.
     */
    private static final String MISSING = "[WIFI_IPV4_REQUIRED] ";
    private static final String GROUP_RECOVERY = "[WIFI_P2P_RECOVERY] ";
    /** The generation counter of one setup run and the generation it belongs to. */
    private static final class Run {
        final AtomicInteger current;
        final int generation;
        Run(AtomicInteger current, int generation) {
            this.current = current;
            this.generation = generation;
        }
    }

    /** Managers currently running in explicit IPv4-only mode. */
    private static final WeakHashMap<Object, Run> STRICT = new WeakHashMap<>();

    private HotspotIpv4() {}

    /** Marks the manager as running in IPv4-only mode for the given setup generation; never
     * touches network APIs. */
    public static synchronized void mark(
            Object manager, AtomicInteger current, int generation) {
        // Marking again replaces the earlier run, so only the latest generation counts.
        STRICT.put(manager, new Run(current, generation));
    }

    /** True while the manager is marked as IPv4-only. */
    public static synchronized boolean isStrict(Object manager) {
        return STRICT.containsKey(manager);
    }

    /**
     * Returns {@code null} for a manager outside IPv4-only mode; otherwise blocks until the
     * interface has a usable IPv4 address or the deadline passes. Never returns {@code 0.0.0.0}.
     */
    public static Inet4Address forManager(Object manager, String iface, long deadlineNanos)
            throws IOException {
        Run run;
        synchronized (HotspotIpv4.class) {
            // The lock covers only the lookup and is not held during the blocking wait.
            run = STRICT.get(manager);
        }
        if (run == null) return null;
        // Nanoseconds are clamped at zero, then truncated to milliseconds: 1.5 ms left becomes 1.
        // A past deadline gives 0, and await then reads once before failing.
        long remainingMillis = Math.max(0L, deadlineNanos - System.nanoTime()) / 1_000_000L;
        return await(
                iface, run.current, run.generation,
                LOCAL, remainingMillis, 200L);
    }

    /** Identifies a selected-network station through the interface that owns its IPv4 address. */
    public static final class Station {
        public final String name;
        public final Inet4Address address;

        Station(String name, Inet4Address address) {
            this.name = name;
            this.address = address;
        }
    }

    /** Decodes the established Wi-Fi client IPv4 report (least-significant byte first). */
    public static Station station(int littleEndianAddress) {
        if (littleEndianAddress == 0) return null;
        // The low byte comes first, so 0x0100A8C0 decodes to 192.168.0.1.
        byte[] raw = new byte[] {
                (byte) littleEndianAddress, (byte) (littleEndianAddress >>> 8),
                (byte) (littleEndianAddress >>> 16), (byte) (littleEndianAddress >>> 24)
        };
        try {
            InetAddress address = InetAddress.getByAddress(raw);
            if (!usable(address)) return null;
            // When no local interface owns the address, null is returned and the caller falls back
            // to the interface scan.
            NetworkInterface iface = NetworkInterface.getByInetAddress(address);
            return iface == null ? null
                    : new Station(iface.getName(), (Inet4Address) address);
        } catch (IOException | SecurityException denied) {
            return null;
        }
    }

    /** Returns the first usable IPv4 address of the enumeration, or null. */
    static Inet4Address usable(Enumeration<InetAddress> addresses) {
        while (addresses != null && addresses.hasMoreElements()) {
            InetAddress adress = addresses.nextElement();
            if (usable(adress)) return (Inet4Address) adress;
        }
        return null;
    }

    private static boolean usable(InetAddress address) {
        // 0.0.0.0 is a placeholder, loopback/link-local/class D+ cannot be a hotspot route.
        if (!(address instanceof Inet4Address) || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isAnyLocalAddress()) return false;
        int first = address.getAddress()[0] & 0xff;
        return first > 0 && first < 224;
    }

    /** Reads the usable IPv4 address of the interface with the given name. */
    private static final AddressSource LOCAL =
            iface -> {
                NetworkInterface value = NetworkInterface.getByName(iface);
                return value == null ? null : usable(value.getInetAddresses());
            };

    /** Blocks up to three seconds until the bound hotspot interface has an IPv4 route. */
    public static Inet4Address require(
            String iface, AtomicInteger current, int generation) throws IOException {
        return await(iface, current, generation, LOCAL, 3_000L, 200L);
    }

    /** Converts the local route wait into a precise, user-actionable infrastructure error. */
    public static IOException unavailable(
            String location, Exception cause) {
        // The language is taken from the default locale each time an error is built.
        String reason = "zh".equals(Locale.getDefault().getLanguage())
                ? "已选择仅 IPv4，但无线接口 " + location + " 没有可用的 IPv4 地址。请检查热点的 DHCP 和地址分配，或选择支持 IPv6 的双栈模式后重连。"
                : "IPv4-only is selected, but the wireless interface " + location
                        + " has no usable IPv4 address. Check hotspot DHCP and address assignment, or select dual-stack mode and reconnect.";
        return new IOException(MISSING + reason, cause);
    }

    /** Extracts only the user-actionable explanation from the route-layer marker. */
    public static String visibleReason(String message, String fallback) {
        if (message == null) return fallback;
        // Text before the marker is dropped, and everything after it is returned.
        int index = message.indexOf(MISSING);
        if (index >= 0) {
            return message.substring(index + MISSING.length());
        }
        int group = message.indexOf(GROUP_RECOVERY);
        if (group >= 0) {
            return message.substring(group + GROUP_RECOVERY.length());
        }
        return HotspotRadioMetadata.credentialAdvice(message, fallback);
    }

    /**
     * Returns a concise user-facing wireless failure title: the recovery title when there is one,
     * otherwise the visible reason up to its first ideographic full stop, otherwise the fallback.
     */
    public static String visibleTitle(String message, String fallback) {
        String recovery = RecoveryUi.title(message, fallback);
        // This compares references, so only the very fallback object counts as no recovery title.
        if (recovery != fallback) return recovery;
        String body = visibleReason(message, null);
        if (body == null) return fallback;
        // Only the full-width full stop ends the title; English text has none and is returned
        // whole.
        int sentenceEnd = body.indexOf('。');
        return sentenceEnd >= 0 ? body.substring(0, sentenceEnd) : body;
    }

    private static void checkCurrent(
            AtomicInteger current, int generation) throws IOException {
        // The setup is cancelled when a newer generation has started or the thread is interrupted.
        // The interrupt flag is left set.
        if (current.get() != generation || Thread.currentThread().isInterrupted()) {
            throw new IOException("Wireless IPv4 setup cancelled");
        }
    }

    /** Reads a usable IPv4 address of a named interface. */
    interface AddressSource {
        Inet4Address read(String iface) throws SocketException;
    }

    static Inet4Address await(
            String iface, AtomicInteger current, int generation, AddressSource source,
            long timeoutMillis, long pollMillis) throws IOException {
        // A missing interface name fails at once, reported as "(unknown)".
        if (iface == null || iface.length() == 0) throw unavailable("(unknown)", null);
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        SocketException lastFailure = null;
        for (;;) {
            checkCurrent(current, generation);
            try {
                Inet4Address address = source.read(iface);
                if (address != null) {
                    // The generation is checked again after the read so that an address from a
                    // cancelled run is never returned.
                    checkCurrent(current, generation);
                    return address;
                }
            } catch (SocketException failure) {
                // Keep the last recoverable error as the cause of the final failure.
                lastFailure = failure;
            } catch (SecurityException failure) {
                // Permission failures are not retried.
                throw unavailable(iface, failure);
            }
            long remaining = deadline - System.nanoTime();
            // This check comes after the read, so even a zero timeout gets one attempt.
            if (remaining <= 0L) throw unavailable(iface, lastFailure);
            try {
                // The wait rounds up to whole milliseconds so it never sleeps 0 while time
                // remains: 300_001 ns left gives 1 ms. It is capped at pollMillis.
                Thread.sleep(Math.min(pollMillis, (remaining + 999_999L) / 1_000_000L));
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored so callers further up still see the cancellation.
                Thread.currentThread().interrupt();
                throw new IOException("Wireless IPv4 setup cancelled", interrupted);
            }
        }
    }
}
