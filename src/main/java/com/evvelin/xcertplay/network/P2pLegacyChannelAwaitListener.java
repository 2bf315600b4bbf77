/*
 * Turns WifiP2pManager callbacks into a blocking wait: the caller passes this listener to a P2P
 * action and awaits the latch, and either callback counts the latch down after recording its
 * result. The kind field, fixed by the chosen constructor, decides whether target is an
 * AtomicReference receiving an outcome pair or a WifiP2pGroupManager used for diagnostics.
 */
package com.evvelin.xcertplay.network;

import android.net.wifi.p2p.WifiP2pManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;

/**
 * kind 为 0 时把结果写入 AtomicReference；为 1 时记录 WifiP2pGroupManager 移除组被拒。
 * 两种情况都在回调后放开 latch。
 */
public final class P2pLegacyChannelAwaitListener implements WifiP2pManager.ActionListener {
    public final int kind;
    public final Object target;
    public final CountDownLatch latch;

    public P2pLegacyChannelAwaitListener(AtomicReference reference, CountDownLatch latch) {
        this.kind = 0;
        this.target = reference;
        this.latch = latch;
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
    public final void onFailure(int code) {
        switch (this.kind) {
            case 0:
                AtomicReference reference = (AtomicReference) this.target;
                P2pLegacyChannel.Outcome outcome = P2pLegacyChannel.Outcome.FAILED;
                String detail = "code=" + code;
                Pair pair = new Pair(outcome, detail);
                // Stores the pair only while the reference is empty, so the first result written
                // wins and the loop ends once the set succeeds or another value is present; e.g.
                // onFailure(2) stores (FAILED, "code=2").
                while (!reference.compareAndSet(null, pair) && reference.get() == null) {
                }
                this.latch.countDown();
                return;
            default:
                WifiP2pGroupManager manager = (WifiP2pGroupManager) this.target;
                // A remove failure is only reported through the manager's diagnostic callback with
                // its failureReason text; the waiter is released just as on success.
                manager.diagnostic.invoke("Wi-Fi P2P remove rejected code=" + code + " reason=" + manager.failureReason(code));
                this.latch.countDown();
                return;
        }
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
    public final void onSuccess() {
        switch (this.kind) {
            case 0:
                AtomicReference reference = (AtomicReference) this.target;
                P2pLegacyChannel.Outcome outcome = P2pLegacyChannel.Outcome.OK;
                Pair pair = new Pair(outcome, "ok");
                while (!reference.compareAndSet(null, pair) && reference.get() == null) {
                }
                this.latch.countDown();
                return;
            default:
                this.latch.countDown();
                return;
        }
    }

    public P2pLegacyChannelAwaitListener(CountDownLatch latch, WifiP2pGroupManager manager) {
        this.kind = 1;
        this.latch = latch;
        this.target = manager;
    }
}
