/*
 * Defines the failures a lockdown pairing attempt can raise, all as IOException subtypes.
 * Cancelled, PasswordProtected, TimedOut and UserDeniedPairing carry no data. Each of those four
 * has a shared INSTANCE and a fixed message, and every instance of one of them equals any other
 * instance of the same subclass. RemoteError instead builds its message from a value and a kind
 * code.
 */
package com.evvelin.xcertplay.transport;

import java.io.IOException;

/**
 * The message passed in becomes the IOException message that getMessage returns.
 */
public abstract class LockdownPairingException extends IOException {
    public LockdownPairingException(String str) {
        super(str);
    }

    public static final class Cancelled extends LockdownPairingException {
        /**
         * This is a shared instance to throw or compare against. Because of the equals below, a
         * freshly built Cancelled also matches it.
         */
        public static final LockdownPairingException.Cancelled INSTANCE = new LockdownPairingException.Cancelled();

        public Cancelled() {
            super("Lockdown pairing was cancelled");
        }

        /**
         * Equality depends only on the subclass, so all Cancelled objects are equal regardless of
         * stack trace or cause.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof LockdownPairingException.Cancelled) {
                return true;
            }
            return false;
        }

        public int hashCode() {
            // The hash is constant because every Cancelled is equal, which keeps hashCode
            // consistent with equals.
            return 873554835;
        }

        public String toString() {
            return "Cancelled";
        }
    }

    public static final class PasswordProtected extends LockdownPairingException {
        public static final LockdownPairingException.PasswordProtected INSTANCE = new LockdownPairingException.PasswordProtected();

        public PasswordProtected() {
            super("The iPhone is password protected");
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof LockdownPairingException.PasswordProtected) {
                return true;
            }
            return false;
        }

        public int hashCode() {
            return -220239979;
        }

        public String toString() {
            return "PasswordProtected";
        }
    }

    /**
     * RemoteError does not override equals, so two RemoteErrors with the same text are equal only
     * if they are the same object.
     */
    public static final class RemoteError extends LockdownPairingException {
        // Kind 1 reports an invalid response; any other kind reports a pairing failure.
        public RemoteError(String value, int kind) {
            // For example, value "X" with kind 1 gives "Invalid Lockdown pairing response: X", and
            // with kind 0 gives "Lockdown pairing failed: X". A null value makes String.concat
            // throw NullPointerException.
            super(kind == 1
                    ? "Invalid Lockdown pairing response: ".concat(value)
                    : "Lockdown pairing failed: ".concat(value));
        }
    }

    public static final class TimedOut extends LockdownPairingException {
        /**
         * The shared instance compares equal to any other TimedOut through the equals below.
         */
        public static final LockdownPairingException.TimedOut INSTANCE = new LockdownPairingException.TimedOut();

        public TimedOut() {
            super("Lockdown pairing timed out");
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof LockdownPairingException.TimedOut) {
                return true;
            }
            return false;
        }

        public int hashCode() {
            return -1925560811;
        }

        public String toString() {
            return "TimedOut";
        }
    }

    public static final class UserDeniedPairing extends LockdownPairingException {
        /**
         * The shared instance compares equal to any other UserDeniedPairing through the equals
         * below.
         */
        public static final LockdownPairingException.UserDeniedPairing INSTANCE = new LockdownPairingException.UserDeniedPairing();

        public UserDeniedPairing() {
            super("The user denied Lockdown pairing");
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof LockdownPairingException.UserDeniedPairing) {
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
}
