package com.evvelin.xcertplay.transport;

public final class LockdownPairingException$UserDeniedPairing extends LockdownPairingException {
    public static final LockdownPairingException$UserDeniedPairing INSTANCE = new LockdownPairingException$UserDeniedPairing();

    public LockdownPairingException$UserDeniedPairing() {
        super("The user denied Lockdown pairing");
    }

    /**
     * Any instance of this class is equal to any other, matching the fixed hashCode below.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof LockdownPairingException$UserDeniedPairing) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return 715445476;
    }

    public String toString() {
        return "UserDeniedPairing";
    }
}
