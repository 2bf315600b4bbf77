/*
 * Adapts a client and a fixed deadline into a Kotlin one-argument function that sends each
 * Iap2Frame it is given through that client. The deadline is captured once at construction, so
 * every frame sent through one instance shares the same deadline.
 */
package com.evvelin.xcertplay.transport;

import com.evvelin.xcertplay.iap2.wire.Iap2Frame;

import java.util.Objects;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class Iap2WirelessControlClient$$ExternalSyntheticLambda0 implements Function1 {
    /**
     * Every value, including any beyond 2, takes an identical branch in invoke, so this field does
     * not change behaviour.
     */
    public final int classId;
    public final Iap2WirelessControlClient client;
    public final long deadlineNanos;

    public Iap2WirelessControlClient$$ExternalSyntheticLambda0(Iap2WirelessControlClient iap2WirelessControlClient, long argument, int classId) {
        this.classId = classId;
        this.client = iap2WirelessControlClient;
        this.deadlineNanos = argument;
    }

    /**
     * A null frame throws NullPointerException naming it before anything is sent, and a non-frame
     * argument fails the cast; a completed send yields Unit.INSTANCE.
     */
    @Override
    public final Object invoke(Object obj) {
        switch (this.classId) {
            case 0:
                Iap2Frame iap2Frame = (Iap2Frame) obj;
                Objects.requireNonNull(iap2Frame, "it");
                this.client.send(iap2Frame, this.deadlineNanos);
                return Unit.INSTANCE;
            case 1:
                Iap2Frame iap2Frame2 = (Iap2Frame) obj;
                Objects.requireNonNull(iap2Frame2, "it");
                this.client.send(iap2Frame2, this.deadlineNanos);
                return Unit.INSTANCE;
            case 2:
                Iap2Frame iap2Frame3 = (Iap2Frame) obj;
                Objects.requireNonNull(iap2Frame3, "it");
                this.client.send(iap2Frame3, this.deadlineNanos);
                return Unit.INSTANCE;
            default:
                Iap2Frame iap2Frame4 = (Iap2Frame) obj;
                Objects.requireNonNull(iap2Frame4, "it");
                this.client.send(iap2Frame4, this.deadlineNanos);
                return Unit.INSTANCE;
        }
    }
}
