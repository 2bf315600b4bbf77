/*
 * A no-argument callback with two behaviours chosen by kind. Kind 0 is a decoder's recovery
 * request for one screen of an AndroidMediaSink: it queues at most one recovery per screen on the
 * sink's single recovery thread, which then runs the screen's handler. Any other kind marks a
 * CarPlayController's wireless tunnel ready for one wireless generation, authenticates the
 * matching WirelessConnectionProof, runs its pending confirmation if the proof was already
 * rendered, and then tries to complete the wireless handoff.
 */
package com.evvelin.xcertplay.media;

import com.evvelin.xcertplay.network.VpnConsentGrant$$ExternalSyntheticLambda4;
import com.evvelin.xcertplay.orchestration.CarPlayController;
import com.evvelin.xcertplay.orchestration.WirelessConnectionProof;

import java.util.concurrent.ConcurrentHashMap;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MediaSinkCallback implements Function0<Unit> {
        public final int kind;
        public final Object target;
        /**
         * Screen type for kind 0; wireless generation for any other kind.
         */
        public final int value;

        public MediaSinkCallback(Object target, int value, int kind) {
            this.kind = kind;
            this.target = target;
            this.value = value;
        }

        @Override // kotlin.jvm.functions.Function0
        public final Unit invoke() {
            switch (this.kind) {
                case 0:
                    return requestRecovery((AndroidMediaSink) this.target, this.value);
                default:
                    CarPlayController carPlayController = (CarPlayController) this.target;
                    int i = this.value;
                    // A closed controller, a phase other than WIRELESS or a generation that no
                    // longer matches makes the call do nothing, so a tunnel from an earlier
                    // connection cannot mark the current one ready.
                    if (!carPlayController.closed && carPlayController.phase == CarPlayController.Phase.WIRELESS && i == carPlayController.wirelessGeneration.get()) {
                        carPlayController.wirelessTunnelReady.set(true);
                        WirelessConnectionProof wirelessConnectionProof = carPlayController.wirelessConnectionProof;
                        synchronized (wirelessConnectionProof) {
                            // The proof must belong to the same generation and hold a session.
                            if (wirelessConnectionProof.generation == i && wirelessConnectionProof.session != null) {
                                wirelessConnectionProof.authenticated = true;
                                // The confirmation runs here only when the proof is both rendered
                                // and authenticated; it is nulled under the lock before running,
                                // so this path runs it at most once.
                                if (wirelessConnectionProof.rendered) {
                                    VpnConsentGrant$$ExternalSyntheticLambda4 confirmation = wirelessConnectionProof.confirmation;
                                    if (confirmation != null) {
                                        wirelessConnectionProof.confirmation = null;
                                        confirmation.invoke();
                                    }
                                }
                            }
                        }
                        carPlayController.debugLog("wireless iAP2 tunnel ready; handoffRequested=" + carPlayController.wirelessHandoffRequested.get(), true);
                        // Called after wirelessTunnelReady is set, so the handoff check sees the
                        // tunnel ready.
                        carPlayController.maybeCompleteWirelessHandoff();
                    }
                    break;
            }
            return Unit.INSTANCE;
        }

        // Queues at most one pending recovery per screen.
        private static Unit requestRecovery(AndroidMediaSink androidMediaSink, int i) {
            ConcurrentHashMap concurrentHashMap = androidMediaSink.recoveryPending;
            Integer key = Integer.valueOf(i);
            Object obj = concurrentHashMap.get(key);
            if (obj == null) {
                obj = new AtomicBoolean(false);
                // If two callers race to create the flag, putIfAbsent makes both use the one that
                // won.
                Object existing = concurrentHashMap.putIfAbsent(key, obj);
                if (existing != null) {
                    obj = existing;
                }
            }
            AtomicBoolean pending = (AtomicBoolean) obj;
            // Only the caller that flips false to true submits a task; requests arriving while a
            // recovery is queued or running return without queueing another.
            if (pending.compareAndSet(false, true)) {
                try {
                    androidMediaSink.recoveryExecutor.execute(() -> runRecovery(androidMediaSink, i, pending));
                } catch (RejectedExecutionException e) {
                    // After close the executor rejects tasks; resetting the flag keeps the screen
                    // from staying marked pending.
                    pending.set(false);
                }
            }
            return Unit.INSTANCE;
        }
    
        // Runs the screen's recovery handler, if one is set, and then lets the next request queue
        // a new recovery.
        private static void runRecovery(AndroidMediaSink androidMediaSink, int i, AtomicBoolean pending) {
            try {
                Function0 handler = (Function0) androidMediaSink.videoRecoveryHandlers.get(Integer.valueOf(i));
                if (handler != null) {
                    handler.invoke();
                }
            } finally {
                // Reset in finally so a handler that throws still lets later requests queue a
                // recovery.
                pending.set(false);
            }
        }
    }
