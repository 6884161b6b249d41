/*
 * Builds a root, an intermediate and a leaf certificate with BouncyCastle over fresh EC keys, then
 * tests the validator that CertPathValidatorBase.getInstance returns. A chain up to a trusted root
 * validates, with the root added when the chain omits it. Each kind of fault is refused with the
 * expected reason code and the expected failing certificate. Faulty variants reuse the shared keys
 * and names, so each differs from the good chain only in the property under test. makeChain sets
 * the static keys and certificates once, before all tests.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CollectionChainValidatorTest {

    /**
     * This is milliseconds per day, used to turn day offsets into dates.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * -1 can never be a real path-length constraint, so it is free to serve as the no-constraints
     * marker.
     */
    private static final int NOT_CA = -1;
    /**
     * This maps to BasicConstraints(true): a CA with no path-length limit.
     */
    private static final int ANY_PATH = Integer.MAX_VALUE;
    private static final int CA_USAGE = KeyUsage.keyCertSign | KeyUsage.cRLSign;

    private static KeyPair rootKeys, interKeys, leafKeys;
    private static X509Certificate root, inter, leaf;
    /**
     * The serial is incremented before each use, so serials start at 1 and differ across all
     * certificates made in the run, since it is never reset.
     */
    private static int serial;

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // The test uses 256-bit EC keys, signed with SHA256withECDSA.
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    // a certificate valid from fromDay to toDay (days from now); pathLength NOT_CA gives no basic constraints
    private static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, PrivateKey signer,
                                        int fromDay, int toDay, int pathLength, int keyUsage) throws Exception {
        long now = System.currentTimeMillis();
        // fromDay * DAY is computed in long because DAY is long; 3650 days is 315,360,000,000 ms,
        // which would overflow an int.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
            BigInteger.valueOf(++serial), new Date(now + fromDay * DAY), new Date(now + toDay * DAY),
            new X500Name(subject), subjectKeys.getPublic());
        if (pathLength != NOT_CA) {
            // Both basic constraints and key usage are marked critical.
            builder.addExtension(Extension.basicConstraints, true,
                pathLength == ANY_PATH ? new BasicConstraints(true) : new BasicConstraints(pathLength));
        }
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        return new JcaX509CertificateConverter()
            .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    private static X509Certificate intermediate(int pathLength, int keyUsage) throws Exception {
        // Every intermediate has interKeys as its subject key, so the leaf signed with interKeys
        // verifies under any intermediate variant. Its validity began a day ago, so it is valid
        // now.
        return cert("CN=Intermediate", interKeys, "CN=Root", rootKeys.getPrivate(), -1, 3650, pathLength, keyUsage);
    }

    private static X509Certificate leafSignedBy(String issuer, PrivateKey signer, int fromDay, int toDay)
        throws Exception {
        // The leaf never carries basic constraints, so it is never a CA, and its only key usage is
        // digitalSignature.
        return cert("CN=Leaf", leafKeys, issuer, signer, fromDay, toDay, NOT_CA, KeyUsage.digitalSignature);
    }

    @BeforeAll
    static void makeChain() throws Exception {
        rootKeys = keys();
        interKeys = keys();
        leafKeys = keys();
        // The root is self-signed: its own private key signs it, and its issuer equals its
        // subject.
        root = cert("CN=Root", rootKeys, "CN=Root", rootKeys.getPrivate(), -1, 3650, ANY_PATH, CA_USAGE);
        inter = intermediate(ANY_PATH, CA_USAGE);
        leaf = leafSignedBy("CN=Intermediate", interKeys.getPrivate(), -1, 3650);
    }

    private static X509Certificate[] validate(Collection trusted, X509Certificate... chain)
        throws CertificateException {
        // An empty validator type is accepted, unlike the "SSL server" type tested below.
        return CertPathValidatorBase.getInstance("", trusted).validate(chain);
    }

    private static void assertRefused(int reason, X509Certificate failed, Collection trusted,
                                      X509Certificate... chain) {
        ChainValidationException e =
            assertThrows(ChainValidationException.class, () -> validate(trusted, chain));
        assertEquals(reason, e.getReason());
        // assertSame requires the exception to carry the very certificate object that was passed
        // in, not merely an equal one.
        assertSame(failed, e.getCertificate());
    }

    @Test
    void validatesAChainUpToATrustedRoot() throws Exception {
        // When the chain ends in the root, the result includes that root.
        assertArrayEquals(new X509Certificate[] {leaf, inter, root}, validate(List.of(root), leaf, inter, root));
        // without its root, the chain gets it from the trusted collection
        assertArrayEquals(new X509Certificate[] {leaf, inter, root}, validate(List.of(root), leaf, inter));
    }

    @Test
    void refusesACertificateOutsideItsValidity() throws Exception {
        // This leaf expired ten days ago; with validationDate null, the chain is checked at the
        // current time.
        X509Certificate expired = leafSignedBy("CN=Intermediate", interKeys.getPrivate(), -20, -10);
        assertRefused(ChainValidationException.CERT_EXPIRED, expired, List.of(root), expired, inter, root);
        // This leaf becomes valid only ten days from now.
        X509Certificate notYetValid = leafSignedBy("CN=Intermediate", interKeys.getPrivate(), 10, 20);
        assertRefused(ChainValidationException.CERT_NOT_YET_VALID, notYetValid, List.of(root),
            notYetValid, inter, root);
    }

    @Test
    void refusesACertificateNotIssuedByTheNext() throws Exception {
        // The forged leaf names CN=Intermediate as its issuer but is signed with the root's key,
        // so the names chain but the signature fails under the intermediate's key, and the leaf is
        // blamed.
        X509Certificate forged = leafSignedBy("CN=Intermediate", rootKeys.getPrivate(), -1, 3650);
        assertRefused(ChainValidationException.SIGNATURE_ERROR, forged, List.of(root), forged, inter, root);
        // The leaf's issuer, CN=Intermediate, differs from the root's subject, CN=Root, so name
        // chaining fails at the leaf.
        assertRefused(ChainValidationException.NAME_CHAINING, leaf, List.of(root), leaf, root);
    }

    @Test
    void refusesAnIssuerThatMayNotIssue() throws Exception {
        // Without basic constraints the intermediate is not a CA, even though it has keyCertSign,
        // and the fault is blamed on it.
        X509Certificate notCa = intermediate(NOT_CA, CA_USAGE);
        assertRefused(ChainValidationException.EXTENSION_MISMATCH, notCa, List.of(root), leaf, notCa, root);

        // This intermediate is a CA, but its key usage lacks keyCertSign.
        X509Certificate noCertSign = intermediate(ANY_PATH, KeyUsage.digitalSignature);
        assertRefused(ChainValidationException.EXTENSION_MISMATCH, noCertSign, List.of(root),
            leaf, noCertSign, root);

        // a root that allows no intermediate below it
        X509Certificate noPath = cert("CN=Root", rootKeys, "CN=Root", rootKeys.getPrivate(), -1, 3650, 0, CA_USAGE);
        // The root's path length of 0 forbids the intermediate below it, so the fault is blamed on
        // the root, which is also the only trusted certificate.
        assertRefused(ChainValidationException.EXTENSION_MISMATCH, noPath, List.of(noPath), leaf, inter, noPath);
    }

    @Test
    void refusesAChainWithoutATrustedCertificate() throws Exception {
        // With nothing trusted, no certificate of the chain is at fault, so getCertificate is
        // null.
        assertRefused(ChainValidationException.NO_TRUSTED_CERT, null, List.of(), leaf, inter);
        // a trusted certificate of the issuer's name that did not sign the chain is passed over
        X509Certificate otherRoot = cert("CN=Root", leafKeys, "CN=Root", leafKeys.getPrivate(), -1, 3650,
            ANY_PATH, CA_USAGE);
        assertRefused(ChainValidationException.NO_TRUSTED_CERT, null, List.of(otherRoot), leaf, inter);
    }

    @Test
    void refusesAnEmptyChainAndAnUnknownValidatorType() {
        // Empty varargs give an empty chain; any CertificateException, including a subclass,
        // passes this check.
        assertThrows(CertificateException.class, () -> validate(List.of(root)));
        CertificateException e = assertThrows(CertificateException.class,
            () -> CertPathValidatorBase.getInstance("SSL server", List.of(root)).validate(
                new X509Certificate[] {leaf, inter, root}));
        // An exact class check: the unsupported type must not be reported as a
        // ChainValidationException.
        assertEquals(CertificateException.class, e.getClass());
    }
}
