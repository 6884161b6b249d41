/*
 * Defines each key exchange, bulk cipher and MAC algorithm once, as interface constants, so every
 * suite shares the same instances. CipherBox and MacBox recognise B_NULL and M_NULL by reference,
 * so a separately created null cipher or null MAC would not be treated as null. All block ciphers
 * here use NoPadding: the cipher adds no padding, and a trailing partial block stays inside it
 * until more data arrives.
 */
package com.ibm.jsse2;

/**
 * The key exchanges, bulk ciphers and MAC algorithms that the cipher suites are made of.
 * A cipher's name is the JCE transformation that CipherBox asks for, a MAC's name the JCE MAC
 * that MacBox asks for.
 */
interface CipherSuiteConstants {

    CipherSuite.KeyExchange K_NULL = new CipherSuite.KeyExchange("NULL", false);
    CipherSuite.KeyExchange K_RSA = new CipherSuite.KeyExchange("RSA", true);
    CipherSuite.KeyExchange K_RSA_EXPORT = new CipherSuite.KeyExchange("RSA_EXPORT", true);
    CipherSuite.KeyExchange K_DHE_RSA = new CipherSuite.KeyExchange("DHE_RSA", true);
    CipherSuite.KeyExchange K_DHE_DSS = new CipherSuite.KeyExchange("DHE_DSS", true);
    CipherSuite.KeyExchange K_DH_ANON = new CipherSuite.KeyExchange("DH_anon", false);
    CipherSuite.KeyExchange K_KRB5 = new CipherSuite.KeyExchange("KRB5", true);
    CipherSuite.KeyExchange K_KRB5_EXPORT = new CipherSuite.KeyExchange("KRB5_EXPORT", true);

    // (name, key length, IV length) and, for the 40-bit export ciphers,
    // (name, secret length, expanded key length, IV length)
    CipherSuite.BulkCipher B_NULL = new CipherSuite.BulkCipher("NULL", 0, 0, true);
    /**
     * The 40-bit export form has a 5-byte (40-bit) secret and a 16-byte key actually used. There
     * is no IV because RC4 is a stream cipher.
     */
    CipherSuite.BulkCipher B_RC4_40 = new CipherSuite.BulkCipher("RC4", 5, 16, 0, true);
    /**
     * The 8-byte IV is one RC2 block.
     */
    CipherSuite.BulkCipher B_RC2_40 = new CipherSuite.BulkCipher("RC2/CBC/NoPadding", 5, 16, 8, true);
    /**
     * This expands to 8 bytes, the size of a DES key, with an 8-byte IV for DES's 8-byte block.
     */
    CipherSuite.BulkCipher B_DES_40 = new CipherSuite.BulkCipher("DES/CBC/NoPadding", 5, 8, 8, true);
    CipherSuite.BulkCipher B_RC4_128 = new CipherSuite.BulkCipher("RC4", 16, 0, true);
    /**
     * An 8-byte DES key includes its parity bits.
     */
    CipherSuite.BulkCipher B_DES = new CipherSuite.BulkCipher("DES/CBC/NoPadding", 8, 8, true);
    /**
     * 24 bytes holds three 8-byte DES keys.
     */
    CipherSuite.BulkCipher B_3DES = new CipherSuite.BulkCipher("DESede/CBC/NoPadding", 24, 8, true);
    /**
     * The 16-byte IV is one AES block.
     */
    CipherSuite.BulkCipher B_AES_128 = new CipherSuite.BulkCipher("AES/CBC/NoPadding", 16, 16, true);
    /**
     * This has the same transformation name as B_AES_128, so the two differ only in key length.
     */
    CipherSuite.BulkCipher B_AES_256 = new CipherSuite.BulkCipher("AES/CBC/NoPadding", 32, 16, true);

    // (name, key length, digest size, MAC length)
    CipherSuite.MacAlgorithm M_MD5 = new CipherSuite.MacAlgorithm("HmacMD5", 16, 16, 16);
    /**
     * The key length equals the digest size: 20 bytes for SHA-1 and 16 for MD5.
     */
    CipherSuite.MacAlgorithm M_SHA = new CipherSuite.MacAlgorithm("HmacSHA1", 20, 20, 20);
    /**
     * MacBox compares against this instance by reference.
     */
    CipherSuite.MacAlgorithm M_NULL = new CipherSuite.MacAlgorithm("NULL", 0, 0, 0);
}
