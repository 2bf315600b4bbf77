package com.evvelin.xcertplay.transport;

public final class LockdownPairingException$Cancelled extends LockdownPairingException {
    /**
     * Shared instance. Equality is by class, so any instance equals it and shares its constant
     * hash.
     */
    public static final LockdownPairingException$Cancelled INSTANCE = new LockdownPairingException$Cancelled();

    public LockdownPairingException$Cancelled() {
        super("Lockdown pairing was cancelled");
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof LockdownPairingException$Cancelled) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return 873554835;
    }

    public String toString() {
        return "Cancelled";
    }
}
