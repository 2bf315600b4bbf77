/*
 * Holds the identifiers and PEM-encoded key and certificate bytes for one host-to-device pairing.
 * The constructor copies every byte array, so later edits to the caller's arrays do not reach the
 * record, and toString hides all of the contents.
 */
package com.evvelin.xcertplay.transport;

import java.util.Arrays;

import java.util.Objects;

public final class LockdownPairRecord {
    public final String hostId;
    public final String systemBuid;
    public final String wifiMacAddress;
    /**
     * The fields with the stored prefix refer to the copies made in the constructor, not to the
     * arrays the caller passed in.
     */
    public final byte[] storedDevicePublicKeyPem;
    public final byte[] storedDeviceCertificatePem;
    public final byte[] storedHostPrivateKeyPem;
    public final byte[] storedHostCertificatePem;
    public final byte[] storedRootPrivateKeyPem;
    public final byte[] storedRootCertificatePem;

    /**
     * Each of the six byte arrays must be non-null, because its length is read before copying. The
     * three strings are kept as given and may be null.
     */
    public LockdownPairRecord(String hostId, String systemBuid, String wifiMacAddress, byte[] devicePublicKeyPem, byte[] deviceCertificatePem, byte[] hostPrivateKeyPem, byte[] hostCertificatePem, byte[] rootPrivateKeyPem, byte[] rootCertificatePem) {
        this.hostId = hostId;
        this.systemBuid = systemBuid;
        this.wifiMacAddress = wifiMacAddress;
        // Arrays.copyOf with the full length makes an independent array of the same size and
        // contents.
        byte[] copyOf = Arrays.copyOf(devicePublicKeyPem, devicePublicKeyPem.length);
        Objects.requireNonNull(copyOf, "copyOf(...)");
        this.storedDevicePublicKeyPem = copyOf;
        byte[] copyOf2 = Arrays.copyOf(deviceCertificatePem, deviceCertificatePem.length);
        Objects.requireNonNull(copyOf2, "copyOf(...)");
        this.storedDeviceCertificatePem = copyOf2;
        byte[] copyOf3 = Arrays.copyOf(hostPrivateKeyPem, hostPrivateKeyPem.length);
        Objects.requireNonNull(copyOf3, "copyOf(...)");
        this.storedHostPrivateKeyPem = copyOf3;
        byte[] copyOf4 = Arrays.copyOf(hostCertificatePem, hostCertificatePem.length);
        Objects.requireNonNull(copyOf4, "copyOf(...)");
        this.storedHostCertificatePem = copyOf4;
        byte[] copyOf5 = Arrays.copyOf(rootPrivateKeyPem, rootPrivateKeyPem.length);
        Objects.requireNonNull(copyOf5, "copyOf(...)");
        this.storedRootPrivateKeyPem = copyOf5;
        byte[] copyOf6 = Arrays.copyOf(rootCertificatePem, rootCertificatePem.length);
        Objects.requireNonNull(copyOf6, "copyOf(...)");
        this.storedRootCertificatePem = copyOf6;
    }

    /**
     * Returns fixed text, so printing a record shows none of its identifiers or key material.
     */
    public String toString() {
        return "LockdownPairRecord(redacted)";
    }
}
