/*
 * Performs blocking bulk reads on one USB endpoint through usbfs native calls, keeping at most one
 * queued read alive across timeouts. read serializes callers on lock, clamps the timeout and calls
 * awaitOnce, which submits a read only when none is pending and frees it once it completes. An
 * EINVAL result at submit or completion drops the chunk size to 16384 once per reader and retries;
 * releaseAfterClose frees a read still queued.
 */
package com.evvelin.xcertplay.transport;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import android.util.Log;

import java.io.IOException;

import java.util.Objects;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LegacyBulkReader {
        /**
         * Requested size of each queued read; lowered to 16384 at most once, by fallBackTo16k.
         */
        public volatile int chunkBytes;
        public volatile boolean discarded;
        public boolean einvalFallbackUsed;
        public final int endpointAddress;
        public final int fd;
        public final UsbBluetoothHci ops;
        public final Function1 log;
        public final Object lock;
        /**
         * Native handle of the queued read, or 0 when none; freed by awaitOnce on completion or by
         * releaseAfterClose.
         */
        public volatile long pending;

        public LegacyBulkReader(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, int chunkBytes) {
            Objects.requireNonNull(usbEndpoint, "endpoint");
            this.fd = usbDeviceConnection.getFileDescriptor();
            this.endpointAddress = usbEndpoint.getAddress();
            this.ops = UsbBluetoothHci.INSTANCE;
            this.log = (Function1<Object, Unit>) message -> {
                Log.i("xcertplay-usb", String.valueOf(message));
                return Unit.INSTANCE;
            };
            this.lock = new Object();
            this.chunkBytes = chunkBytes;
        }

        public final Integer awaitOnce(int timeoutMs, byte[] target) throws IOException {
            UsbBluetoothHci usbBluetoothHci = this.ops;
            // Submits only when nothing is queued, so a read that timed out earlier is awaited
            // again rather than duplicated.
            if (this.pending == 0) {
                usbBluetoothHci.getClass();
                long submitRead = LegacyUsbfs.submitRead(this.fd, this.endpointAddress, this.chunkBytes);
                // -22 is EINVAL; the submit is retried once at the smaller size if fallBackTo16k
                // allows it.
                if (submitRead == -22 && fallBackTo16k("submit")) {
                    usbBluetoothHci.getClass();
                    submitRead = LegacyUsbfs.submitRead(this.fd, this.endpointAddress, this.chunkBytes);
                }
                if (submitRead < 0) {
                    throw new IOException("usbfs could not queue a bulk read of " + this.chunkBytes + " bytes (errno=" + (-submitRead) + ")");
                }
                this.pending = submitRead;
            }
            long j = this.pending;
            usbBluetoothHci.getClass();
            Objects.requireNonNull(target, "target");
            int awaitRead = LegacyUsbfs.awaitRead(j, target, timeoutMs);
            // -110 is ETIMEDOUT: the read stays queued for the next call
            if (awaitRead == -110) {
                return null;
            }
            usbBluetoothHci.getClass();
            // The handle is freed before the discarded check, so a cancellation never leaves it
            // queued; the returned int may still be a negative errno for read to judge.
            LegacyUsbfs.freeRead(this.pending);
            this.pending = 0L;
            if (this.discarded) {
                throw new IOException("USB read was cancelled");
            }
            return Integer.valueOf(awaitRead);
        }

        public final boolean fallBackTo16k(String where) {
            // Fires at most once per reader and never for chunks already 16384 or smaller, so a
            // later EINVAL surfaces as an error.
            if (this.einvalFallbackUsed || this.chunkBytes <= 16384) {
                return false;
            }
            this.einvalFallbackUsed = true;
            this.log.invoke(new StringBuilder("usbfs bulk read of ").append(this.chunkBytes).append(" bytes on endpoint 0x").append(Integer.toHexString(this.endpointAddress)).append(" failed with EINVAL (errno 22) at ").append(where).append("; retrying once at 16384 bytes and keeping that for this session").toString());
            this.chunkBytes = 16384;
            return true;
        }

        public final Integer read(long timeoutMs, byte[] target) throws IOException {
            Integer valueOf;
            Objects.requireNonNull(target, "target");
            synchronized (this.lock) {
                if (this.discarded) {
                    throw new IOException("USB read was cancelled");
                }
                // Clamps into [1, Integer.MAX_VALUE]: 0 becomes 1 and 5_000_000_000 becomes
                // 2147483647, so awaitRead never receives a zero, negative or wrapped timeout.
                int coerceIn = (int) Math.max(1L, Math.min(timeoutMs, 2147483647L));
                Integer awaitOnce = awaitOnce(coerceIn, target);
                valueOf = null;
                if (awaitOnce != null) {
                    int intValue = awaitOnce.intValue();
                    // The fallback is consulted only on -22, so its one-time flag is not spent on
                    // other errors; when it succeeds, the retry below resubmits at 16384 because
                    // pending was cleared.
                    if (!(intValue == -22 && fallBackTo16k("completion"))) {
                        if (intValue < 0) {
                            throw new IOException("usbfs bulk read of " + this.chunkBytes + " bytes failed (errno=" + (-intValue) + ")");
                        }
                        valueOf = Integer.valueOf(intValue);
                    } else {
                        // A second timeout here returns null with the 16384-byte read still queued
                        // for the next call.
                        Integer awaitOnce2 = awaitOnce(coerceIn, target);
                        if (awaitOnce2 != null) {
                            int intValue2 = awaitOnce2.intValue();
                            if (intValue2 < 0) {
                                throw new IOException("usbfs bulk read of " + this.chunkBytes + " bytes failed (errno=" + (-intValue2) + ")");
                            }
                            valueOf = Integer.valueOf(intValue2);
                        }
                    }
                }
            }
            return valueOf;
        }

        public final void releaseAfterClose() {
            // Shares lock with read, so a handle is not freed while a read is awaiting it.
            synchronized (this.lock) {
                if (this.pending != 0) {
                    UsbBluetoothHci usbBluetoothHci = this.ops;
                    long j = this.pending;
                    usbBluetoothHci.getClass();
                    LegacyUsbfs.freeRead(j);
                }
                this.pending = 0L;
            }
        }
    }
