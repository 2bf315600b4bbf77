package com.evvelin.xcertplay.usbbt;

import kotlin.jvm.functions.Function1;

/** One HCI command of the init sequence, with the function that builds it. */
public final class UsbBtIdentity$InitStep {
    public final String name;
    public final int opcode;
    public final boolean required;
    /**
     * This builds the command bytes, and steps made by initSequence$step ignore its argument.
     */
    public final Function1 build;

    public UsbBtIdentity$InitStep(final String name, final int opcode, final boolean required, final Function1 build) {
        this.name = name;
        this.opcode = opcode;
        this.required = required;
        this.build = build;
    }
}
