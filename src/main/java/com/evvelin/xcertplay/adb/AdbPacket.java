package com.evvelin.xcertplay.adb;

/** One ADB wire message: command, its two arguments and the payload bytes. */
public final class AdbPacket {
    public final int command;
    public final int arg0;
    public final Object payload;
    public final int arg1;

    public AdbPacket(int command, int arg0, byte[] payload, int arg1) {
        this.command = command;
        this.arg0 = arg0;
        this.payload = payload;
        this.arg1 = arg1;
    }
}
