package com.evvelin.xcertplay.transport;

import com.evvelin.xcertplay.iap2.wire.Iap2Frame;

import java.util.Objects;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Every classId branch does the same thing. It casts the argument to Iap2Frame, requires it
 * non-null, sends it through the stored client with the stored long, and returns Unit.INSTANCE. A
 * non-frame argument throws ClassCastException.
 */
public final class Iap2WirelessControlClient$$ExternalSyntheticLambda0 implements Function1 {
    public final int $r8$classId;
    public final Iap2WirelessControlClient f$0;
    public final long f$1;

    public Iap2WirelessControlClient$$ExternalSyntheticLambda0(Iap2WirelessControlClient iap2WirelessControlClient, long argument, int classId) {
        this.$r8$classId = classId;
        this.f$0 = iap2WirelessControlClient;
        this.f$1 = argument;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.$r8$classId) {
            case 0:
                Iap2Frame iap2Frame = (Iap2Frame) obj;
                Objects.requireNonNull(iap2Frame, "it");
                this.f$0.send(iap2Frame, this.f$1);
                return Unit.INSTANCE;
            case 1:
                Iap2Frame iap2Frame2 = (Iap2Frame) obj;
                Objects.requireNonNull(iap2Frame2, "it");
                this.f$0.send(iap2Frame2, this.f$1);
                return Unit.INSTANCE;
            case 2:
                Iap2Frame iap2Frame3 = (Iap2Frame) obj;
                Objects.requireNonNull(iap2Frame3, "it");
                this.f$0.send(iap2Frame3, this.f$1);
                return Unit.INSTANCE;
            default:
                Iap2Frame iap2Frame4 = (Iap2Frame) obj;
                Objects.requireNonNull(iap2Frame4, "it");
                this.f$0.send(iap2Frame4, this.f$1);
                return Unit.INSTANCE;
        }
    }
}
