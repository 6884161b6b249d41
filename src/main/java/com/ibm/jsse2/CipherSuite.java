/*
 * Builds a fixed registry of cipher suites and looks them up by wire code or by name. A static
 * initializer first records whether FIPS mode is on, then registers every known suite. Each suite
 * pairs a key exchange, a bulk cipher and a MAC algorithm that is chosen from the end of its name.
 * Only suites that pass the enabled test during construction go into the name map, so forName and
 * values see only those. The code map also holds inactive placeholders. The nested BulkCipher
 * class checks, and caches per cipher, whether a cipher can be created under the installed policy.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

final class CipherSuite implements Comparable, CipherSuiteConstants {
   /**
    * Read once at class load, before any register call, because the constructor reads it to decide
    * whether a suite is enabled.
    */
   private static final boolean fipsMode;
   final CipherSuite.BulkCipher bulkCipher;
   /**
    * Fixed at construction; register adds a suite to byName only when this is true.
    */
   final boolean enabled;
   final int code;
   static final boolean DEBUG = false;
   /**
    * Holds every registered code, including the placeholders from registerUnused; valueOf reads
    * it.
    */
   private static final Map byCode = new HashMap();
   /**
    * Holds only enabled suites, so forName and values never return a disabled entry.
    */
   private static final Map byName = new HashMap();
   final String name;
   /**
    * Used only for ordering in compareTo; a higher value sorts earlier.
    */
   final int strength;
   final CipherSuite.KeyExchange keyExchange;
   final CipherSuite.MacAlgorithm macAlgorithm;
   final boolean aead;
   static final CipherSuite NULL_SUITE;
   static final CipherSuite RENEGOTIATION_SCSV;
   static final int PROTOCOL_FLAG = 1;
   static final int MAX_CODE = 300;
   /**
    * Message and name fragments used by the constructor, forName and valueOf. It is declared
    * before the static block, so it is filled before any register call reads it.
    */
   private static String[] strings = new String[]{unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble(""))};


   private CipherSuite(String name, int code, int strength, CipherSuite.KeyExchange keyExchange, CipherSuite.BulkCipher bulkCipher, boolean supported, boolean fipsApproved) {
      this.name = name;
      this.code = code;
      this.strength = strength;
      this.keyExchange = keyExchange;
      this.bulkCipher = bulkCipher;
      this.aead = bulkCipher.aead;
      // The MAC algorithm is picked from the suffix of the suite name.
      if(name.endsWith(strings[10])) {
         this.macAlgorithm = M_MD5;
      } else if(name.endsWith(strings[8])) {
         this.macAlgorithm = M_SHA;
      } else if(name.endsWith(strings[11])) {
         this.macAlgorithm = M_NULL;
      } else {
         if(!name.endsWith(strings[9])) {
            throw new IllegalArgumentException(strings[7] + name);
         }

         this.macAlgorithm = M_NULL;
      }

      // The bitwise & evaluates all three flags. A suite is enabled only if it is marked
      // supported, its key exchange is authenticated and its bulk cipher's exportable flag is set.
      boolean usable = supported & keyExchange.authenticated & bulkCipher.exportable;
      if(fipsMode) {
         // In FIPS mode a suite that is not FIPS-approved is disabled, even if it passed the test
         // above.
         usable &= fipsApproved;
      }

      this.enabled = usable;
   }

   /**
    * Builds an inactive placeholder with no cipher components, which is never enabled. isUsable's
    * && stops at enabled, so it never dereferences the null bulkCipher.
    */
   private CipherSuite(String name, int code) {
      this.name = name;
      this.code = code;
      this.enabled = false;
      this.strength = 0;
      this.keyExchange = null;
      this.bulkCipher = null;
      this.macAlgorithm = null;
      this.aead = false;
   }

   boolean isUsable() {
      return this.enabled && this.bulkCipher.isAllowed();
   }

   boolean isSupportedBy(ProtocolVersion protocol) {
      // AES suites count only for protocol versions at or above MIN_AES_VERSION. Every other bulk
      // cipher is accepted for any version.
      return protocol.version >= ProtocolVersion.MIN_AES_VERSION.version || (this.bulkCipher != B_AES_128 && this.bulkCipher != B_AES_256);
   }

   public int compareTo(Object other) {
      // Sorts in descending strength. For example, with this.strength 950 and other.strength 830
      // the result is 830 - 950 = -120, so the stronger suite comes first. The cast throws
      // ClassCastException for a non-CipherSuite argument.
      return ((CipherSuite)other).strength - this.strength;
   }

   @Override
   public String toString() {
      return this.name;
   }

   static CipherSuite forName(String suiteName) {
      if(suiteName == null) {
         throw new IllegalArgumentException(strings[2]);
      } else {
         if(suiteName.startsWith(strings[0])) {
            // Names that start with the strings[0] prefix have their first three characters
            // replaced with strings[3] before lookup.
            suiteName = strings[3] + suiteName.substring(3);
         }

         CipherSuite suite = (CipherSuite)byName.get(suiteName);
         // A name that is missing from byName, or whose entry is disabled, ends in an
         // IllegalArgumentException; in FIPS mode the message gets an extra hint.
         if(suite != null && suite.enabled) {
            return suite;
         } else {
            String hint = "";
            if(FipsMode.isEnabled()) {
               hint = strings[4];
            }

            throw new IllegalArgumentException(strings[1] + suiteName + hint);
         }
      }
   }

   static CipherSuite valueOf(int high, int low) {
      // Masking to 0..255 makes sign-extended bytes work: high -2 and low -1 give 0xFE and 0xFF,
      // so id = 0xFE << 8 | 0xFF = 65279, a code registered in the static block.
      high &= 255;
      low &= 255;
      int id = high << 8 | low;
      CipherSuite suite = (CipherSuite)byCode.get(Integer.valueOf(id));
      if(suite == null) {
         String highHex = Integer.toString(high, 16);
         String lowHex = Integer.toString(low, 16);
         // An unknown code gets a new placeholder named from the two hex bytes. It is not stored
         // in byCode, so each call returns a separate instance.
         suite = new CipherSuite(strings[13] + highHex + strings[12] + lowHex, id);
      }

      return suite;
   }

   static Collection values() {
      // Returns the live values view of byName, which holds only enabled suites in no defined
      // order.
      return byName.values();
   }

   private static void register(String name, int code, int strength, CipherSuite.KeyExchange keyExchange, CipherSuite.BulkCipher bulkCipher, boolean supported, boolean fipsApproved) {
      CipherSuite suite = new CipherSuite(name, code, strength, keyExchange, bulkCipher, supported, fipsApproved);
      // A repeated code throws. The map has already been updated by then, but the exception aborts
      // class initialization.
      if(byCode.put(Integer.valueOf(code), suite) != null) {
         throw new RuntimeException(strings[6] + code + strings[5] + name);
      } else {
         // Only enabled suites get a name entry, and two enabled suites with the same name also
         // throw.
         if(suite.enabled && byName.put(name, suite) != null) {
            throw new RuntimeException(strings[6] + code + strings[5] + name);
         }
      }
   }

   /**
    * Registers a code with no usable suite, so valueOf finds it but forName never does.
    */
   private static void registerUnused(String name, int code) {
      CipherSuite suite = new CipherSuite(name, code);
      if(byCode.put(Integer.valueOf(code), suite) != null) {
         throw new RuntimeException(strings[6] + code + strings[5] + name);
      }
   }

   // XORs every character with a repeating five-value key.
   private static String unscramble(char[] chars) {
      int index = 0;

      while(index < chars.length) {
         int key;
         switch(index % 5) {
            case 0:
               key = 112;
               break;
            case 1:
               key = 40;
               break;
            case 2:
               key = 28;
               break;
            case 3:
               key = 47;
               break;
            default:
               key = 47;
               break;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      // Overwrites the passed array in place and returns an interned string.
      return (new String(chars)).intern();
   }

   // Single-character input has its first character masked before decoding.
   private static char[] scramble(String text) {
      // toCharArray returns a new array, so the in-place XOR in unscramble never touches the
      // source string.
      char[] chars = text.toCharArray();

      if(chars.length != 1) {
         return chars;
      }

      chars[0] = (char)(chars[0] ^ 47);
      return chars;
   }

   static {
      fipsMode = FipsMode.isEnabled();
      // Codes 0 and 255 are registered with supported set to false, so they stay out of byName
      // while valueOf(0, 0) and valueOf(0, 255) find them.
      register(unscramble(scramble("")), 0, 1, K_NULL, B_NULL, false, false);
      register(unscramble(scramble("")), 255, 2, K_NULL, B_NULL, false, false);
      register(unscramble(scramble("")), 4, 950, K_RSA, B_RC4_128, true, false);
      register(unscramble(scramble("")), 5, 940, K_RSA, B_RC4_128, true, false);
      // Char literals stand for their numeric codes here; '/' is 47, so valueOf(0, 47) returns
      // this suite.
      register(unscramble(scramble("")), '/', 830, K_RSA, B_AES_128, true, true);
      register(unscramble(scramble("")), '5', 828, K_RSA, B_AES_256, true, true);
      register(unscramble(scramble("")), '3', 825, K_DHE_RSA, B_AES_128, true, true);
      register(unscramble(scramble("")), '9', 823, K_DHE_RSA, B_AES_256, true, true);
      register(unscramble(scramble("")), '2', 820, K_DHE_DSS, B_AES_128, true, true);
      register(unscramble(scramble("")), '8', 818, K_DHE_DSS, B_AES_256, true, true);
      register(unscramble(scramble("")), '\n', 650, K_RSA, B_3DES, true, true);
      register(unscramble(scramble("")), 65279, 645, K_RSA, B_3DES, true, true);
      register(unscramble(scramble("")), 22, 640, K_DHE_RSA, B_3DES, true, true);
      register(unscramble(scramble("")), 19, 630, K_DHE_DSS, B_3DES, true, true);
      register(unscramble(scramble("")), '\u0066', 600, K_DHE_DSS, B_RC4_128, true, false);
      register(unscramble(scramble("")), '\t', 550, K_RSA, B_DES, true, false);
      register(unscramble(scramble("")), 65278, 545, K_RSA, B_DES, true, false);
      register(unscramble(scramble("")), 21, 540, K_DHE_RSA, B_DES, true, false);
      register(unscramble(scramble("")), 18, 530, K_DHE_DSS, B_DES, true, false);
      register(unscramble(scramble("")), 3, 350, K_RSA_EXPORT, B_RC4_40, true, false);
      register(unscramble(scramble("")), '\b', 340, K_RSA_EXPORT, B_DES_40, true, false);
      register(unscramble(scramble("")), 6, 337, K_RSA_EXPORT, B_RC2_40, true, false);
      register(unscramble(scramble("")), 20, 335, K_DHE_RSA, B_DES_40, true, false);
      register(unscramble(scramble("")), 17, 330, K_DHE_DSS, B_DES_40, true, false);
      register(unscramble(scramble("")), ' ', 100, K_KRB5, B_RC4_128, true, false);
      register(unscramble(scramble("")), '$', 90, K_KRB5, B_RC4_128, true, false);
      register(unscramble(scramble("")), '\u001f', 80, K_KRB5, B_3DES, true, false);
      register(unscramble(scramble("")), '#', 75, K_KRB5, B_3DES, true, false);
      register(unscramble(scramble("")), 30, 70, K_KRB5, B_DES, true, false);
      register(unscramble(scramble("")), '\"', 65, K_KRB5, B_DES, true, false);
      register(unscramble(scramble("")), '(', 60, K_KRB5_EXPORT, B_RC4_40, true, false);
      register(unscramble(scramble("")), '+', 50, K_KRB5_EXPORT, B_RC4_40, true, false);
      register(unscramble(scramble("")), '&', 40, K_KRB5_EXPORT, B_DES_40, true, false);
      register(unscramble(scramble("")), ')', 30, K_KRB5_EXPORT, B_DES_40, true, false);
      register(unscramble(scramble("")), 1, 250, K_RSA, B_NULL, true, false);
      register(unscramble(scramble("")), 2, 240, K_RSA, B_NULL, true, false);
      register(unscramble(scramble("")), '4', 190, K_DH_ANON, B_AES_128, true, true);
      register(unscramble(scramble("")), ':', 185, K_DH_ANON, B_AES_256, true, true);
      register(unscramble(scramble("")), 24, 182, K_DH_ANON, B_RC4_128, true, false);
      register(unscramble(scramble("")), '\u001b', 180, K_DH_ANON, B_3DES, true, true);
      register(unscramble(scramble("")), 26, 150, K_DH_ANON, B_DES, true, false);
      register(unscramble(scramble("")), 23, 130, K_DH_ANON, B_RC4_40, true, false);
      register(unscramble(scramble("")), 25, 120, K_DH_ANON, B_DES_40, true, false);
      // The placeholders below reserve codes that are known but not offered.
      registerUnused(unscramble(scramble("")), 7);
      registerUnused(unscramble(scramble("")), 11);
      registerUnused(unscramble(scramble("")), 12);
      registerUnused(unscramble(scramble("")), 13);
      registerUnused(unscramble(scramble("")), 14);
      registerUnused(unscramble(scramble("")), 15);
      registerUnused(unscramble(scramble("")), 16);
      registerUnused(unscramble(scramble("")), 28);
      registerUnused(unscramble(scramble("")), 29);
      registerUnused(unscramble(scramble("")), 98);
      registerUnused(unscramble(scramble("")), 99);
      registerUnused(unscramble(scramble("")), 100);
      registerUnused(unscramble(scramble("")), 101);
      registerUnused(unscramble(scramble("")), 65504);
      registerUnused(unscramble(scramble("")), 65505);
      registerUnused(unscramble(scramble("")), 33);
      registerUnused(unscramble(scramble("")), '%');
      registerUnused(unscramble(scramble("")), '\'');
      registerUnused(unscramble(scramble("")), '*');
      // These run after all registrations so that valueOf finds the registered entries and does
      // not build fresh placeholders.
      NULL_SUITE = valueOf(0, 0);
      RENEGOTIATION_SCSV = valueOf(0, 255);
   }

   static final class BulkCipher {

      final String name;
      final int keySize;
      final int ivSize;
      final boolean exportable;
      final int expandedKeySize;
      final boolean aead;
      /**
       * Maps a cipher to its availability result. BulkCipher does not override equals or hashCode,
       * so entries are keyed by identity.
       */
      private static final Map cache;
      private static String[] names;


      /**
       * Clears all cached results so that the next isAvailable call runs the check again, for
       * example after the policy changes.
       */
      static synchronized void resetCache() {
         cache.clear();
      }

      // Checks once per cipher whether it can be created under the installed policy; the result is cached.
      private static synchronized boolean isAvailable(CipherSuite.BulkCipher cipher) {
         Boolean available = (Boolean)cache.get(cipher);
         if(available == null) {
            int keyBits = 8 * cipher.keySize;
            // Key length is in bytes, so a 32-byte key gives 256 bits. If the policy limit for
            // names[0] is smaller, or the query throws, the result is false.
            if(keyBits > 128 && cipher.name.equalsIgnoreCase(names[1])) {
               try {
                  int maxKeyBits = Cipher.getMaxAllowedKeyLength(names[0]);
                  if(maxKeyBits < keyBits) {
                     available = Boolean.FALSE;
                  }
               } catch (Exception e) {
                  available = Boolean.FALSE;
               }
            }

            CipherBox box = null;
            if(available == null) {
               try {
                  // Arrays sized to the cipher's expanded key and IV let createCipher be tried
                  // without real key material.
                  byte[] key = new byte[cipher.expandedKeySize];
                  byte[] iv = new byte[cipher.ivSize];
                  box = cipher.createCipher(ProtocolVersion.DEFAULT, key, iv, true);
                  available = Boolean.TRUE;
               } catch (NoSuchAlgorithmException e) {
                  available = Boolean.FALSE;
               }

               if(box != null) {
                  // Runs a short fixed input through the new cipher, so the check also covers use
                  // and not only construction.
                  box.process(names[2].getBytes());
               }
            }

            cache.put(cipher, available);
         }

         return available.booleanValue();
      }

      boolean isAllowed() {
         boolean allowed = false;
         // The exportable flag set to false always disallows. Only B_AES_256 triggers the policy
         // check; every other cipher is allowed without it.
         if(!this.exportable) {
            allowed = false;
         } else if(this == CipherSuiteConstants.B_AES_256) {
            allowed = isAvailable(this);
         } else {
            allowed = true;
         }

         return allowed;
      }

      CipherBox createCipher(ProtocolVersion version, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
         return CipherBox.newCipherBox(version, this, key, iv, encrypt);
      }

      /**
       * Used for AEAD ciphers, which take an expanded key size separate from the key size.
       */
      BulkCipher(String name, int keySize, int expandedKeySize, int ivSize, boolean exportable) {
         this.name = name;
         this.keySize = keySize;
         this.ivSize = ivSize;
         this.exportable = exportable;
         this.expandedKeySize = expandedKeySize;
         this.aead = true;
      }

      /**
       * Used for non-AEAD ciphers, where the expanded key size equals the key size.
       */
      BulkCipher(String name, int keySize, int ivSize, boolean exportable) {
         this.name = name;
         this.keySize = keySize;
         this.ivSize = ivSize;
         this.exportable = exportable;
         this.expandedKeySize = keySize;
         this.aead = false;
      }

      @Override
      public String toString() {
         return this.name;
      }

      // XORs every character with a repeating five-value key.
      private static String decode(char[] chars) {
         int index = 0;

         while(index < chars.length) {
            int key;
            switch(index % 5) {
               case 0:
                  key = 15;
                  break;
               case 1:
                  key = 7;
                  break;
               case 2:
                  key = 109;
                  break;
               case 3:
                  key = 54;
                  break;
               default:
                  key = 61;
                  break;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
         }

         // Like unscramble, this mutates the given array in place and interns the result.
         return (new String(chars)).intern();
      }

      static {
         String[] decoded = new String[3];
         decoded[0] = decode("".toCharArray());
         decoded[1] = decode("".toCharArray());
         decoded[2] = decode("".toCharArray());
         // names must be set before isAvailable runs, because it reads names[0] through names[2].
         names = decoded;
         cache = new HashMap(8);
      }
   }

   static final class KeyExchange {

      final String name;
      /**
       * Feeds the enabled test in the CipherSuite constructor; an unauthenticated exchange
       * disables every suite that uses it.
       */
      final boolean authenticated;


      KeyExchange(String name, boolean authenticated) {
         this.name = name;
         this.authenticated = authenticated;
      }

      @Override
      public String toString() {
         return this.name;
      }
   }

   static final class MacAlgorithm {

      final String name;
      final int keyLength;
      final int digestSize;
      final int macLength;


      MacAlgorithm(String name, int keyLength, int digestSize, int macLength) {
         this.name = name;
         this.keyLength = keyLength;
         this.digestSize = digestSize;
         this.macLength = macLength;
      }

      MacBox createMac(ProtocolVersion version, byte[] secret) throws NoSuchAlgorithmException {
         // Creates a new MacBox on each call, bound to this algorithm, the given version and the
         // secret.
         return new MacBox(this, version, secret);
      }

      @Override
      public String toString() {
         return this.name;
      }
   }
}
