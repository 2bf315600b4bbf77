package com.evvelin.xcertplay.transport;

import java.util.Arrays;

import kotlin.ExceptionsKt;

public final class LockdownPairRecord {
    public final String hostId;
    public final String systemBuid;
    public final String wifiMacAddress;
    public final byte[] storedDevicePublicKeyPem;
    public final byte[] storedDeviceCertificatePem;
    public final byte[] storedHostPrivateKeyPem;
    public final byte[] storedHostCertificatePem;
    public final byte[] storedRootPrivateKeyPem;
    public final byte[] storedRootCertificatePem;

    /**
     * Each PEM array is copied, so later writes to the caller's arrays never reach the record. A
     * null array fails with NullPointerException on its length read, before anything is stored.
     */
    public LockdownPairRecord(String hostId, String systemBuid, String wifiMacAddress, byte[] devicePublicKeyPem, byte[] deviceCertificatePem, byte[] hostPrivateKeyPem, byte[] hostCertificatePem, byte[] rootPrivateKeyPem, byte[] rootCertificatePem) {
        this.hostId = hostId;
        this.systemBuid = systemBuid;
        this.wifiMacAddress = wifiMacAddress;
        byte[] copyOf = Arrays.copyOf(devicePublicKeyPem, devicePublicKeyPem.length);
        ExceptionsKt.checkNotNullExpressionValue("copyOf(...)", copyOf);
        this.storedDevicePublicKeyPem = copyOf;
        byte[] copyOf2 = Arrays.copyOf(deviceCertificatePem, deviceCertificatePem.length);
        ExceptionsKt.checkNotNullExpressionValue("copyOf(...)", copyOf2);
        this.storedDeviceCertificatePem = copyOf2;
        byte[] copyOf3 = Arrays.copyOf(hostPrivateKeyPem, hostPrivateKeyPem.length);
        ExceptionsKt.checkNotNullExpressionValue("copyOf(...)", copyOf3);
        this.storedHostPrivateKeyPem = copyOf3;
        byte[] copyOf4 = Arrays.copyOf(hostCertificatePem, hostCertificatePem.length);
        ExceptionsKt.checkNotNullExpressionValue("copyOf(...)", copyOf4);
        this.storedHostCertificatePem = copyOf4;
        byte[] copyOf5 = Arrays.copyOf(rootPrivateKeyPem, rootPrivateKeyPem.length);
        ExceptionsKt.checkNotNullExpressionValue("copyOf(...)", copyOf5);
        this.storedRootPrivateKeyPem = copyOf5;
        byte[] copyOf6 = Arrays.copyOf(rootCertificatePem, rootCertificatePem.length);
        ExceptionsKt.checkNotNullExpressionValue("copyOf(...)", copyOf6);
        this.storedRootCertificatePem = copyOf6;
    }

    /**
     * Prints no field, so private keys, certificates and identifiers stay out of logs and string
     * concatenation.
     */
    public String toString() {
        return "LockdownPairRecord(redacted)";
    }
}
