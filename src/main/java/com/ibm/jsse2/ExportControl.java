/*
 * Checks that every cipher suite reported as supported by an SSL socket factory, server socket
 * factory or engine belongs to the fixed name set in exportCipherSuites, and throws
 * RuntimeException if any does not. All three public checks pass the supported-suite array to
 * isExportable, which compares each name with the set and stores the outcome per list of names in
 * resultCache. The message strings and the set entries are built once at class initialization by
 * running each literal through xorChars and then xorToString. Trace output goes to standard output
 * only when debugPrint's condition holds.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ExportControl {

    // debug and error messages, decoded at class initialization
    private static String[] encodedStrings = new String[] {
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars(""))};

    /**
     * The name passed to Debug.getInstance is built with the same two helpers as the other
     * strings.
     */
    private static final Debug debug = Debug.getInstance(xorToString(xorChars("")));
    
    /**
     * Entries are compared against upper-cased suite names, so an entry matches only if it is
     * stored in upper case.
     */
    private static final HashSet exportCipherSuites = new HashSet(Arrays.asList(new String[] {
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars(""))
    }));	

    // Cache for results of the checkCipherSuites calls. The hashtable contains keys as the list of
    // ciphersuites and values as Boolean objects. This makes testing for exportability faster for a
    // given array of ciphersuites.
    private static Hashtable resultCache = new Hashtable(5);
	
    /**
     * Prints to standard output, not through the Debug object, and only when debug is non-null and
     * Debug.isOn accepts the option name at index 8.
     */
    private static void debugPrint(String s) {
	if ((debug != null) && Debug.isOn(encodedStrings[8]))
	    System.out.println(s);
    }

    // check whether the array of ciphersuites specified are all exportable.
    private static final boolean isExportable(String[] ciphersuites) {
	// reset flag as if there are no CipherSuites specified
	boolean exportable = true;

	debugPrint(encodedStrings[7]);
	// A null or empty array counts as passing and is never cached, so all such calls reach the
	// return true at the end.
	if ((ciphersuites != null) && (ciphersuites.length != 0)) {

	    // List equality compares elements in order, so a later call with a different array holding
	    // the same names, such as ["A","B"] after ["A","B"], hits the same cache entry, while
	    // ["B","A"] is a separate key.
	    List list = Arrays.asList(ciphersuites);
        
	    // check if the result has already been cached
	    Boolean cached = (Boolean) resultCache.get(list);
	    // On a miss the result is computed and stored; on a hit the stored Boolean is returned
	    // without checking the set again.
	    if (cached == null) {
	        debugPrint(encodedStrings[3]);
                for (int i = 0; i < ciphersuites.length; i++) {
                    // The loop does not stop at the first miss, so every name that is not in the
                    // set gets its own trace line, and the result is false if at least one name
                    // misses.
                    if (!exportCipherSuites.contains(ciphersuites[i].toUpperCase())) {
                        debugPrint(encodedStrings[0] + ciphersuites[i]);
                        // contains non-exportable: result is false
                        exportable = false;
                    }
                } 
	        // cache the result into hashtable vs the current list of ciphersuites
                synchronized(ExportControl.class) {
                    // Two threads missing at the same time both compute the same answer for the
                    // same list, so the later put only repeats the earlier value.
                    resultCache.put(list, (exportable ? Boolean.TRUE : Boolean.FALSE));
                }
	        // Index 5 is inserted only when the result is false, so the same trace text covers
	        // both outcomes.
	        debugPrint(encodedStrings[4] + (exportable ? "" : encodedStrings[5]) + encodedStrings[1]);
            } else {
	        // The cached value is used without checking it again, so a later change to
	        // exportCipherSuites would not be seen for lists already cached.
	        exportable = cached.booleanValue();
                debugPrint(encodedStrings[6] + (exportable ? "" : encodedStrings[5])
			  + encodedStrings[2]);
            }
	    return(exportable);
        }
	return(true);
    }

    /**
     * Throws RuntimeException with message 10 when any supported suite of the socket factory is
     * outside the set; a null factory fails earlier with NullPointerException.
     */
    public static final void checkCipherSuites(SSLSocketFactory sfact) {
        if (!isExportable(sfact.getSupportedCipherSuites()))
            throw new RuntimeException(encodedStrings[10]);
    }

    /**
     * Same check for a server socket factory, using message 11.
     */
    public static final void checkCipherSuites(SSLServerSocketFactory ssfact) {
        if (!isExportable(ssfact.getSupportedCipherSuites()))
            throw new RuntimeException(encodedStrings[11]);
    }

    /**
     * Same check for an SSLEngine, using message 9.
     */
    public static final void checkCipherSuites(SSLEngine sslengine) {
        if (!isExportable(sslengine.getSupportedCipherSuites()))
            throw new RuntimeException(encodedStrings[9]);
    }

    // XORs each character with a repeating five-value key
    private static String xorToString(char[] ac) {
	// Changes the passed array in place, so the caller's array holds the transformed characters
	// afterwards.
	for (int i = 0; i < ac.length; i++)
		{
	    // The key value is chosen by position modulo 5, for example position 7 gives 7 % 5 = 2 and
	    // uses 8.
	    int k = i % 5;
	    // XOR undoes itself, so running the same position-keyed pass over the output gives back
	    // the input.
	    ac[i] ^= (k == 0 ? 74 : (k == 1 ? 25 : (k == 2 ? 8 : (k == 3 ? 44 : 64))));
		}
	// Interning returns the shared canonical String instance for equal contents.
	return new String(ac).intern();
    }
	
    // single-character strings get their character flipped before the keyed XOR
    private static char[] xorChars(String s) {
	// toCharArray yields a fresh array, so the in-place XOR in xorToString never touches the
	// literal.
	char[] ac = s.toCharArray();
	// A one-character input is XORed with 64 here and then with 74 at position 0, a net XOR of 74
	// ^ 64 = 10.
	if (ac.length == 1)
		ac[0] ^= 64;
	// Longer and empty inputs are returned unchanged, so only xorToString transforms them.
	return ac;
    }
}
