/*
 * Builds a leaf certificate signed by a freshly made root key and checks the result. The checks
 * cover its PEM wrapping, signature, version, public key and extensions, using BouncyCastle
 * parsing and the JCA Signature API. One name is used as both subject and issuer.
 */
package com.evvelin.xcertplay.transport

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CertificateMaterialGeneratorTest {
    @Test
    fun leafCertificateIsSignedByTheRootAndIsNoCa() {
        // 1024-bit RSA keys are generated faster than longer ones, and none of the checks depend
        // on key size.
        val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }
        val root = generator.generateKeyPair()
        val leaf = generator.generateKeyPair()
        // The same name object is passed below as both subject and issuer.
        val name = CertificateMaterialGenerator.sequence()
        // The leaf's public key is the one certified, and the root's private key signs. The checks
        // below confirm both.
        val der = CertificateMaterialGenerator.certificate(
            name,
            name,
            leaf.public as RSAPublicKey,
            root.private,
            root.public as RSAPublicKey,
            System.currentTimeMillis(),
            CertificateMaterialGenerator.leafExtensions(leaf.public as RSAPublicKey, true),
        )
        val pem = String(CertificateMaterialGenerator.pem("CERTIFICATE", der), Charsets.US_ASCII)
        // The base64 body lies between the BEGIN and END lines, and each of its lines must be at
        // most 64 characters.
        val body = pem.substringAfter("-----BEGIN CERTIFICATE-----\n").substringBefore("\n-----END CERTIFICATE-----")
        assertTrue(body.lines().all { it.length <= 64 })
        // The MIME decoder skips the line breaks, so the body must decode back to exactly the same
        // DER.
        assertArrayEquals(der, Base64.getMimeDecoder().decode(body))

        // The pair record's Names are empty, which BouncyCastle reads only when told to.
        System.setProperty("org.bouncycastle.x509.allow_empty_issuer_cert", "true")
        val certificate = Certificate.getInstance(der)
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(root.public)
        // The signature covers only the encoded TBS part, so verifying it with the root's public
        // key shows that the root signed it.
        verifier.update(certificate.tbsCertificate.encoded)
        assertTrue(verifier.verify(certificate.signature.bytes))
        // Version number 3 is X.509 v3, the version that carries extensions.
        assertEquals(3, certificate.versionNumber)
        // Both sides are DER SubjectPublicKeyInfo, so equal bytes mean the leaf key was certified.
        assertArrayEquals(leaf.public.encoded, certificate.subjectPublicKeyInfo.encoded)
        val extensions = certificate.tbsCertificate.extensions
        // Basic constraints must be present with CA set to false, and the next line requires the
        // extension to be critical.
        assertFalse(BasicConstraints.fromExtensions(extensions).isCA)
        assertTrue(extensions.getExtension(Extension.basicConstraints).isCritical)
        val usage = KeyUsage.fromExtensions(extensions)
        // hasUsages with the combined mask requires both digital signature and key encipherment.
        assertTrue(usage.hasUsages(KeyUsage.digitalSignature or KeyUsage.keyEncipherment))
    }
}
