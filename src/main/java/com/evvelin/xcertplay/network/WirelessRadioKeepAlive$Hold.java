package com.evvelin.xcertplay.network;

/**
 * One per open connection. It takes effect at most once.
 */
public final class WirelessRadioKeepAlive$Hold {
    public final java.lang.String owner;

    public volatile boolean released;

    public WirelessRadioKeepAlive$Hold(java.lang.String s) { this.owner = s; }

    public final void release() {
        synchronized (WirelessRadioKeepAlive.lock) {
            // A second release, or one after releaseAll, does nothing.
            if (released) {
                return;
            }
            released = true;
            WirelessRadioKeepAlive.holds.remove(this);
            // Only the last hold to leave drops the locks and the receiver.
            if (WirelessRadioKeepAlive.holds.isEmpty()) {
                WirelessRadioKeepAlive.dropLocks(("last connection released (" + (owner)) + ")", false);
            }
        }
    }
}
