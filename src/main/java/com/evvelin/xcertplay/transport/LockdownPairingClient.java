package com.evvelin.xcertplay.transport;

import java.io.IOException;
import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Pairs the car with the iPhone over lockdown (port 62078 through usbmux): reads the phone's
 * public key and Wi-Fi address, builds a pair record and sends Pair until the user answers the
 * trust dialog. While the phone waits for the user, onWait hears TRUST (the trust dialog) or
 * UNLOCK (the phone must be unlocked first), once per change.
 */
public final class LockdownPairingClient {
    private final Iap2UsbMuxHost host;
    private final Function1<? super LockdownPairingWait, ?> onWait;

    public LockdownPairingClient(Iap2UsbMuxHost host, Function1<? super LockdownPairingWait, ?> onWait) {
        this.host = host;
        this.onWait = onWait;
    }

    /**
     * Returns the new pair record once the phone accepted it. Throws UserDeniedPairing when the
     * user taps Don't Trust, PasswordProtected when the phone stayed locked until the deadline,
     * TimedOut when the trust dialog stayed unanswered, Cancelled when isCancelled turns true.
     */
    public LockdownPairRecord pair(String label, String hostId, String systemBuid, Function0<Boolean> isCancelled)
            throws IOException {
        Deadline deadline = new Deadline();
        LockdownPairingWait shown = null;
        try (LockdownPlistChannel channel = new LockdownPlistChannel(
                host.connect(62078, Math.min(5000L, deadline.remainingMillis())))) {
            LinkedHashMap<String, LockdownPlistValue> query = new LinkedHashMap<>();
            query.put("Label", new LockdownPlistValue.Text(label));
            query.put("Request", new LockdownPlistValue.Text("QueryType"));
            LockdownPlistValue.Dictionary type = channel.request(
                    new LockdownPlistValue.Dictionary(query), Math.min(5000L, deadline.remainingMillis()));
            LockdownPlistValue service = type.entries.get("Type");
            if (!(service instanceof LockdownPlistValue.Text)
                    || !"com.apple.mobile.lockdown".equals(((LockdownPlistValue.Text) service).value)) {
                throw new LockdownPairingException.RemoteError("port 62078 is not lockdown", 1);
            }
            LockdownPairRecord record = LockdownCarKitClient.generatePairRecord(
                    channel, label, hostId, systemBuid, deadline, isCancelled);
            LockdownCarKitClient.setUntrustedHostBuid(channel, label, systemBuid, deadline, isCancelled);
            while (true) {
                LockdownCarKitClient.checkCancelled(isCancelled);
                long remaining;
                try {
                    remaining = deadline.remainingMillis();
                } catch (LockdownPairingException.TimedOut timedOut) {
                    // A phone that stayed locked is reported as such rather than as a timeout.
                    if (shown == LockdownPairingWait.UNLOCK) {
                        throw LockdownPairingException.PasswordProtected.INSTANCE;
                    }
                    throw timedOut;
                }
                LockdownPlistValue.Dictionary response = channel.request(
                        LockdownCarKitClient.pairRequest(label, record), Math.min(5000L, remaining));
                String error = LockdownCarKitClient.errorCodeOrNull(response);
                if (error == null) {
                    return record;
                }
                LockdownPairingWait wait;
                switch (error) {
                    case "PairingDialogResponsePending":
                        wait = LockdownPairingWait.TRUST;
                        break;
                    case "PasswordProtected":
                        wait = LockdownPairingWait.UNLOCK;
                        break;
                    case "UserDeniedPairing":
                        throw LockdownPairingException.UserDeniedPairing.INSTANCE;
                    default:
                        throw new LockdownPairingException.RemoteError(error, 0);
                }
                if (wait != shown) {
                    shown = wait;
                    onWait.invoke(wait);
                }
                // The phone is asked again once a second until the user answers.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw LockdownPairingException.Cancelled.INSTANCE;
                }
            }
        }
    }

    public static final class Deadline {
        public final long deadlineNanos;

        /**
         * The deadline is fixed at construction, 300 seconds (300,000,000,000 ns) ahead.
         */
        public Deadline() {
            this.deadlineNanos = System.nanoTime() + 300000000000L;
        }

        /**
         * Throws once the deadline has passed. Otherwise rounds up, so 1 ns left yields 1 ms and never
         * 0.
         */
        public final long remainingMillis() throws LockdownPairingException.TimedOut {
            long nanoTime = this.deadlineNanos - System.nanoTime();
            if (nanoTime <= 0) {
                throw LockdownPairingException.TimedOut.INSTANCE;
            }
            // Round up to whole milliseconds.
            return (nanoTime + 999999) / 1000000;
        }
    }
}
