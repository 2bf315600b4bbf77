package com.evvelin.xcertplay.network;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The confirmation a wireless run hands to WirelessConnectionProof: once the session over the
 * run's network is both authenticated and rendered, the hotspot backend that carried it is told
 * (it keeps what worked for the next start). WirelessConnectionProof clears it before invoking it,
 * so it runs at most once.
 */
public final class VpnConsentGrant$$ExternalSyntheticLambda4 implements Function0<Unit> {
    public final WirelessHotspotManager hotspot;

    public VpnConsentGrant$$ExternalSyntheticLambda4(WirelessHotspotManager hotspot) {
        Objects.requireNonNull(hotspot);
        this.hotspot = hotspot;
    }

    @Override
    public Unit invoke() {
        hotspot.onCarPlayConfirmed();
        return Unit.INSTANCE;
    }
}
