/*
 * Creates and keys a JCE Mac once for one direction, from the suite's MAC algorithm and the MAC
 * secret. The null MAC is recognised by reference to M_NULL and leaves mac null.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The record MAC of one direction of a connection: the JCE MAC that the suite's MAC algorithm
 * names, keyed with the MAC secret. The null MAC has none.
 */
final class MacBox {

    // null for the null MAC
    private final Mac mac;

    MacBox(CipherSuite.MacAlgorithm macAlgorithm, ProtocolVersion version, byte[] secret)
        throws NoSuchAlgorithmException
    {
        if (macAlgorithm == CipherSuiteConstants.M_NULL) {
            mac = null;
            return;
        }
        try {
            mac = Mac.getInstance(macAlgorithm.name);
            // The key algorithm is the MAC's name, for example "HmacSHA1". An unknown HMAC or a
            // rejected key becomes NoSuchAlgorithmException, as the tests expect.
            mac.init(new SecretKeySpec(secret, macAlgorithm.name));
        } catch (GeneralSecurityException e) {
            throw new NoSuchAlgorithmException(macAlgorithm.name + " is not available", e);
        }
    }
}
