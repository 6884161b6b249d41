/*
 * JUnit tests of the bulk ciphers and MACs through CipherSuite's factory methods. They round-trip
 * data through a pair of boxes, one encrypting and one decrypting. They also read AES-256's
 * allowance cache by reflection, key MACs, and expect NoSuchAlgorithmException for algorithms the
 * platform lacks.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BulkCipherAndMacTest {

    /**
     * Exactly 32 bytes, two AES blocks, so update under NoPadding returns all the output; an odd
     * length would leave a block held back and the round trip would fail.
     */
    private static final byte[] PLAIN = "thirty-two bytes of record data!".getBytes(StandardCharsets.US_ASCII);

    /**
     * bytes(16, 1) gives 1 through 16; the byte cast wraps any value above 127.
     */
    private static byte[] bytes(int length, int first) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) (first + i);
        return b;
    }

    private static void assertRoundTrip(CipherSuite.BulkCipher cipher, byte[] key, byte[] iv, boolean changes)
        throws Exception
    {
        // PLAIN is cloned because the null box hands back the very array it is given.
        byte[] encrypted = cipher.createCipher(ProtocolVersion.DEFAULT, key, iv, true).process(PLAIN.clone());
        // The != between the booleans acts as exclusive or: ciphertext must differ from PLAIN when
        // changes is true, and must equal it for the null cipher.
        assertTrue(changes != Arrays.equals(PLAIN, encrypted));
        // The decrypting box is separate and uses the same key and IV, as the peer's would.
        byte[] decrypted = cipher.createCipher(ProtocolVersion.DEFAULT, key, iv, false).process(encrypted);
        assertArrayEquals(PLAIN, decrypted);
    }

    @Test
    void cipherBoxesEncryptAndDecryptBack() throws Exception {
        assertRoundTrip(CipherSuiteConstants.B_AES_128, bytes(16, 1), bytes(16, 50), true);
        // RC4 takes no IV, so an empty array selects keying without one.
        assertRoundTrip(CipherSuiteConstants.B_RC4_128, bytes(16, 1), new byte[0], true);
        assertRoundTrip(CipherSuiteConstants.B_NULL, new byte[0], new byte[0], false);
    }

    @Test
    void aes256IsProbedOnceAndResetCacheForgetsIt() throws Exception {
        Field field = CipherSuite.BulkCipher.class.getDeclaredField("cache");
        field.setAccessible(true);
        Map cache = (Map) field.get(null);
        // The cache is cleared first, so the entry checked next can only have come from this
        // isAllowed call and not from an earlier test.
        CipherSuite.BulkCipher.resetCache();

        assertTrue(CipherSuiteConstants.B_AES_256.isAllowed());
        assertTrue(cache.containsKey(CipherSuiteConstants.B_AES_256));
        CipherSuite.BulkCipher.resetCache();
        assertFalse(cache.containsKey(CipherSuiteConstants.B_AES_256));
    }

    @Test
    void macBoxesAreKeyedAndTheNullMacNeedsNoKey() throws Exception {
        assertNotNull(CipherSuiteConstants.M_SHA.createMac(ProtocolVersion.DEFAULT, bytes(20, 7)));
        assertNotNull(CipherSuiteConstants.M_NULL.createMac(ProtocolVersion.DEFAULT, new byte[0]));
    }

    @Test
    void whatThePlatformLacksIsRefused() {
        // A cipher built here with an unknown transformation must fail at createCipher, not when
        // it is constructed.
        CipherSuite.BulkCipher cipher = new CipherSuite.BulkCipher("NoSuchCipher/CBC/NoPadding", 16, 16, true);
        assertThrows(NoSuchAlgorithmException.class,
            () -> cipher.createCipher(ProtocolVersion.DEFAULT, bytes(16, 1), bytes(16, 2), true));
        CipherSuite.MacAlgorithm mac = new CipherSuite.MacAlgorithm("HmacNoSuchDigest", 20, 20, 20);
        assertThrows(NoSuchAlgorithmException.class, () -> mac.createMac(ProtocolVersion.DEFAULT, bytes(20, 7)));
    }
}
