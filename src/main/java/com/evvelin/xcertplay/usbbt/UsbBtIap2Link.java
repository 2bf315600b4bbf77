package com.evvelin.xcertplay.usbbt;

/**
 * Hands the RFCOMM DLC that the iAP2 session runs on from the Bluetooth side
 * to whoever waits for it.
 */
public final class UsbBtIap2Link {
    public final Object lock = new Object();
    /**
     * It is written under the lock in this class, and volatile lets readers see it without
     * locking.
     */
    public volatile RfcommDlc current;
    // The offered DLC not yet taken.
    public RfcommDlc waiting;

    /**
     * Offers the DLC the phone just opened. If another open DLC is already
     * current, the offered one is closed; otherwise it becomes current and an
     * earlier waiting one is closed.
     */
    public final void offer(final RfcommDlc dlc) {
        // This starts as the offer itself, so if the current DLC stays open, the offered one is
        // closed.
        RfcommDlc stale = dlc;
        final Object lock = this.lock;
        synchronized (lock) {
            final RfcommDlc open = this.current;
            // A closed current DLC counts as absent, so a new offer replaces it.
            if (open == null || open == dlc || !open.isOpen()) {
                stale = this.waiting;
                // Re-offering the DLC that is already waiting must not close it.
                if (stale == dlc) {
                    stale = null;
                }
                this.waiting = dlc;
                this.current = dlc;
                this.lock.notifyAll();
            }
        }
        // The close happens outside the lock so a slow close cannot hold up take(), and its
        // failures are ignored.
        if (stale != null) {
            try {
                stale.close();
            }
            catch (final Throwable t) {}
        }
    }

    public final void reset() {
        RfcommDlc stale = null;
        RfcommDlc live = null;
        final Object lock = this.lock;
        synchronized (lock) {
            stale = this.waiting;
            live = this.current;
            this.waiting = null;
            this.current = null;
            this.lock.notifyAll();
        }
        if (stale != null) {
            try {
                stale.close();
            }
            catch (final Throwable t) {}
        }
        if (live != null) {
            // The live DLC is ended with a reason instead of being closed here.
            live.ended("usb bluetooth stopped");
        }
    }

    /**
     * Waits up to the timeout for an offered DLC that is still open, or returns
     * null. Offered DLCs that have closed meanwhile are skipped.
     */
    public final RfcommDlc take(final long timeoutMilliseconds) throws InterruptedException {
        // This is an absolute deadline, e.g. a 1500 ms timeout adds 1,500,000,000 ns to the
        // current nanoTime.
        final long now = System.nanoTime() + timeoutMilliseconds * 1000000L;
        final Object lock = this.lock;
        synchronized (lock) {
            while (true) {
                final RfcommDlc dlc = this.waiting;
                if (dlc != null) {
                    this.waiting = null;
                    if (dlc.isOpen()) {
                        return dlc;
                    }
                    // A DLC that closed meanwhile is discarded and the loop checks again, which
                    // also absorbs spurious wakeups.
                    continue;
                }
                final long left = now - System.nanoTime();
                if (left <= 0L) {
                    return null;
                }
                long waitMilliseconds = left / 1000000L;
                // Under 1 ms left would round to wait(0), which waits forever, so wait at least 1
                // ms.
                if (waitMilliseconds < 1L) {
                    waitMilliseconds = 1L;
                }
                this.lock.wait(waitMilliseconds);
            }
        }
    }
}
