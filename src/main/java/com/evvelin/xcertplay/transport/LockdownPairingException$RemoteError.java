package com.evvelin.xcertplay.transport;

public final class LockdownPairingException$RemoteError extends LockdownPairingException {
    // Kind 1 reports an invalid response; any other kind reports a pairing failure.
    public LockdownPairingException$RemoteError(String value, int kind) {
        // concat throws NullPointerException when value is null, so the exception is never built.
        super(kind == 1
                ? "Invalid Lockdown pairing response: ".concat(value)
                : "Lockdown pairing failed: ".concat(value));
    }
}
