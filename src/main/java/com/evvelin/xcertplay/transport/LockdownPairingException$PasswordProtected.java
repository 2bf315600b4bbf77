package com.evvelin.xcertplay.transport;

public final class LockdownPairingException$PasswordProtected extends LockdownPairingException {
    public static final LockdownPairingException$PasswordProtected INSTANCE = new LockdownPairingException$PasswordProtected();

    public LockdownPairingException$PasswordProtected() {
        super("The iPhone is password protected");
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof LockdownPairingException$PasswordProtected) {
            return true;
        }
        return false;
    }

    /**
     * A fixed hash keeps hashCode consistent with equals, which treats every instance of this
     * class as equal.
     */
    public int hashCode() {
        return -220239979;
    }

    public String toString() {
        return "PasswordProtected";
    }
}
