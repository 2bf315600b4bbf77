/*
 * Carries the outcome of an SRP-6a exchange as a success flag plus two byte arrays, which are
 * compared and hashed by content rather than by reference, so two results holding equal bytes
 * match.
 */
package com.evvelin.xcertplay.airplay;

import java.util.Arrays;


/** The result of an SRP-6a exchange: whether it succeeded, the session key and the server proof. */
public final class Srp6aResult {
    public final boolean ok;
    public final byte[] sessionKey;   // K
    public final byte[] serverProof;  // M2

    /**
     * The no-argument form stands for a failed exchange with neither key nor proof.
     */
    public Srp6aResult() { this(false, null, null); }
    public Srp6aResult(boolean ok, byte[] sessionKey, byte[] serverProof) {
        this.ok = ok;
        this.sessionKey = sessionKey;
        this.serverProof = serverProof;
    }

    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Srp6aResult)) return false;
        Srp6aResult o = (Srp6aResult) other;
        return this.ok == o.ok
                && Arrays.equals(this.sessionKey, o.sessionKey)
                && Arrays.equals(this.serverProof, o.serverProof);
    }

    @Override public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false; a null array adds
        // 0.
        int result = ok ? 1231 : 1237;
        result = result * 31 + (sessionKey == null ? 0 : Arrays.hashCode(sessionKey));
        return result * 31 + (serverProof == null ? 0 : Arrays.hashCode(serverProof));
    }

    @Override public final String toString() {
        // Arrays.toString renders a null array as null, so a failed result prints without
        // throwing.
        String k = Arrays.toString(sessionKey);
        String m2 = Arrays.toString(serverProof);
        return "Srp6aResult(ok=" + ok + ", sessionKey=" + k + ", serverProof=" + m2 + ")";
    }
}
