package com.evvelin.xcertplay.usbbt;

import com.evvelin.xcertplay.SettingsKitBuilderHelper;
import com.evvelin.xcertplay.StringBuilderHelper;

import java.util.Arrays;

import kotlin.ResultKt;

public final class HciEvent$CommandComplete extends ResultKt {
    public final int numCommandPackets;
    public final int opcode;
    public final byte[] returnParameters;

    /**
     * The parameter order differs from the field order: the array comes second and opcode comes
     * last.
     */
    public HciEvent$CommandComplete(int numCommandPackets, byte[] returnParameters, int opcode) {
        this.numCommandPackets = numCommandPackets;
        this.opcode = opcode;
        // The caller's array is stored as given, so changing it later changes equals, hashCode and
        // getStatus.
        this.returnParameters = returnParameters;
    }

    public final int getStatus() {
        // Reads the first return byte as unsigned, so (byte) 0xFF gives 255; an empty array gives
        // 0.
        return (this.returnParameters.length == 0 ? 1 : 0) != 0 ? 0 : this.returnParameters[0] & 255;
    }

    public final boolean equals(Object other) {
        if (other instanceof HciEvent$CommandComplete) {
            return ((HciEvent$CommandComplete) other).numCommandPackets == this.numCommandPackets &&
                    ((HciEvent$CommandComplete) other).opcode == this.opcode &&
                    Arrays.equals(((HciEvent$CommandComplete) other).returnParameters, this.returnParameters);
        }
        return false;
    }

    public final int hashCode() {
        // numCommandPackets is left out of the hash; this is allowed because equals still checks
        // it, and equal objects still hash alike.
        return this.opcode * 31 + Arrays.hashCode(this.returnParameters);
    }

    public final String toString() {
        return SettingsKitBuilderHelper.m(
            StringBuilderHelper.m(
                "CommandComplete(numCommandPackets=", this.numCommandPackets, this.opcode, ", opcode=", ", returnParameters="
            ),
            Arrays.toString(this.returnParameters),
            ")"
        );
    }
}
