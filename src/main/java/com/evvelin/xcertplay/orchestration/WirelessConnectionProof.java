/*
 * Holds one wireless connection attempt's generation, AirPlay session, authenticated and rendered
 * flags and confirmation, which are set and reset together under the object's lock.
 */
package com.evvelin.xcertplay.orchestration;

import com.evvelin.xcertplay.airplay.AirPlaySession;
import com.evvelin.xcertplay.network.VpnConsentGrant$$ExternalSyntheticLambda4;

public final class WirelessConnectionProof {
    public boolean authenticated;
    public VpnConsentGrant$$ExternalSyntheticLambda4 confirmation;
    /**
     * The value -1 means no attempt is in progress, and clear() puts it back.
     */
    public int generation = -1;
    public boolean rendered;
    public AirPlaySession session;

    public final synchronized void begin(int generation, VpnConsentGrant$$ExternalSyntheticLambda4 confirmation) {
        // Clearing first means no session or flag from an earlier generation survives into the new
        // one.
        clear();
        this.generation = generation;
        this.confirmation = confirmation;
    }

    public final synchronized void clear() {
        this.generation = -1;
        this.session = null;
        this.authenticated = false;
        this.rendered = false;
        this.confirmation = null;
    }
}
