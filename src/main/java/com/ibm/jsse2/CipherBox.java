/*
 * Wraps one JCE Cipher for one direction of record protection. newCipherBox builds and keys it
 * once from the suite's bulk cipher, key and IV, and process is then called with each record's
 * data. process uses update and never doFinal, so the cipher keeps its CBC chaining or RC4
 * keystream position from call to call. Records must therefore pass through one box in the order
 * they are sent.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bulk cipher of one direction of a connection: the JCE cipher that the suite's cipher names,
 * keyed for encrypting or decrypting. The null cipher hands data back unchanged.
 */
final class CipherBox {

    // null for the null cipher
    private final Cipher cipher;

    private CipherBox(Cipher cipher) {
        this.cipher = cipher;
    }

    static CipherBox newCipherBox(ProtocolVersion version, CipherSuite.BulkCipher bulkCipher,
                                  byte[] key, byte[] iv, boolean encrypt)
        throws NoSuchAlgorithmException
    {
        // This is a reference comparison, so only the shared B_NULL instance selects the null box.
        // A separately built BulkCipher named "NULL" would go on to Cipher.getInstance.
        if (bulkCipher == CipherSuiteConstants.B_NULL)
            return new CipherBox(null);
        try {
            Cipher cipher = Cipher.getInstance(bulkCipher.name);
            // The key algorithm is the part of the transformation before its first slash, for
            // example "AES/CBC/NoPadding" gives "AES". A name with no slash, such as "RC4", is
            // used whole.
            SecretKeySpec keySpec = new SecretKeySpec(key, bulkCipher.name.split("/")[0]);
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            // Stream ciphers are defined with an IV length of 0 and are keyed without an IV. A
            // null iv would throw here.
            if (iv.length == 0)
                cipher.init(mode, keySpec);
            else
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
            return new CipherBox(cipher);
        } catch (GeneralSecurityException e) {
            // Every JCE failure, whether an unknown transformation or a rejected key or IV,
            // reaches callers as this single exception type.
            throw new NoSuchAlgorithmException(bulkCipher.name + " is not available", e);
        }
    }

    // encrypts or decrypts the data; a block cipher carries its chaining state on to the next call
    byte[] process(byte[] data) {
        if (cipher == null)
            return data;
        byte[] result = cipher.update(data);
        // update returns null when it produces no output, for example on empty input or a partial
        // block held back under NoPadding. Callers therefore always get an array.
        return result == null ? new byte[0] : result;
    }
}
