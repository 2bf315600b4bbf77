package com.evvelin.xcertplay.usbbt;

import com.evvelin.xcertplay.SettingsKitBuilderHelper;
import com.evvelin.xcertplay.StringBuilderHelper;

import kotlin.ResultKt;

public final class HciEvent$CommandStatus extends ResultKt {
    public final int status;
    public final int numCommandPackets;
    public final int opcode;

    /**
     * Arguments follow the field order, unlike the CommandComplete constructor.
     */
    public HciEvent$CommandStatus(int status, int numCommandPackets, int opcode) {
        this.status = status;
        this.numCommandPackets = numCommandPackets;
        this.opcode = opcode;
    }

    /**
     * Two instances are equal only when status, numCommandPackets and opcode all match.
     */
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof HciEvent$CommandStatus) {
                HciEvent$CommandStatus o = (HciEvent$CommandStatus) other;
                if (this.status != o.status) return false;
                if (this.numCommandPackets != o.numCommandPackets) return false;
                if (this.opcode != o.opcode) return false;
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Example: status 1, numCommandPackets 2 and opcode 3 give (1*31 + 2)*31 + 3 = 1026.
        return this.opcode + ((this.status * 31 + this.numCommandPackets) * 31);
    }

    public final String toString() {
        return SettingsKitBuilderHelper.m(
            StringBuilderHelper.m("CommandStatus(status=", this.status, this.numCommandPackets, ", numCommandPackets=", ", opcode="),
            this.opcode,
            ")"
        );
    }
}
