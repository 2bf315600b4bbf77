/*
 * Carries one hardware-wheel key event as an immutable value whose equality and hash cover all
 * four fields, so two events with the same codes, edge and source compare equal.
 */
package com.evvelin.xcertplay;

import java.util.Objects;


/** One hardware-wheel key event: the raw [keyCode], its [scanCode], the [down] edge, and the
 * [source] that produced it. */
public final class WheelKeyInput {
    public final boolean down;
    public final int keyCode;
    public final int scanCode;
    public final WheelKeySource source;

    /**
     * A null source throws NullPointerException with the message "source".
     */
    public WheelKeyInput(int keyCode, int scanCode, boolean down, WheelKeySource source) {
        Objects.requireNonNull(source, "source");
        this.keyCode = keyCode;
        this.scanCode = scanCode;
        this.down = down;
        this.source = source;
    }

    @Override
    public final boolean equals(Object obj) {
        // Identical references fall straight through to true; otherwise every field must match,
        // the source by reference since it is an enum constant.
        if (this != obj) {
            if (!(obj instanceof WheelKeyInput)) {
                return false;
            }
            WheelKeyInput wheelKeyInput = (WheelKeyInput) obj;
            if (this.keyCode != wheelKeyInput.keyCode || this.scanCode != wheelKeyInput.scanCode) {
                return false;
            }
            if (this.down != wheelKeyInput.down) {
                return false;
            }
            if (this.source != wheelKeyInput.source) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // down uses the Boolean.hashCode values 1231 and 1237: keyCode 24, scanCode 115, down true
        // gives ((24·31 + 115)·31 + 1231)·31 = 863660 before the source hash is added.
        return this.source.hashCode() + (((((this.keyCode * 31) + this.scanCode) * 31) + (this.down ? 1231 : 1237)) * 31);
    }

    public final String toString() {
        int keyCode = this.keyCode;
        int scanCode = this.scanCode;
        boolean down = this.down;
        WheelKeySource wheelKeySource = this.source;
        StringBuilder sb = new StringBuilder("WheelKeyInput(keyCode=").append(keyCode).append(", scanCode=").append(scanCode).append(", down=");
        sb.append(down);
        sb.append(", source=");
        sb.append(wheelKeySource);
        sb.append(")");
        return sb.toString();
    }
}
