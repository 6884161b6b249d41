/*
 * Validates an X.509 chain against a fixed collection of certificates, which the constructor
 * indexes by subject name. validate first calls buildChain, which either returns the given chain
 * unchanged when one of its certificates is already in the collection, or appends one collection
 * certificate that issued the chain's last certificate. validate then walks the chain from the top
 * down, checking validity dates, name chaining, signatures, and CA extensions. The certificate
 * checks read validatorType and validationDate from the base class, and the string constants must
 * be set by the static initializer before any of them run.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * The collection given to the constructor is the only source of anchors; nothing outside it is
 * consulted during validation.
 */
public final class CollectionChainValidator extends CertPathValidatorBase {
    static final String BASIC_CONSTRAINTS_OID;
    static final String NETSCAPE_CERT_TYPE_OID;
    static final String KEY_USAGE_OID;
    static final String EXTENDED_KEY_USAGE_OID;
    static final String CERTIFICATE_POLICIES_OID;
    static final ObjectIdentifier NETSCAPE_CERT_TYPE_ID;
    private static final String SSL_CLIENT_CERT_TYPE;
    private static final String SSL_CA_CERT_TYPE;
    private static final Debug DEBUG;
    /**
     * Maps each subject X500Principal to a list of collection certificates with that subject; it
     * is filled once in the constructor and read by buildChain and findCertificate.
     */
    private Map certsByPrincipal;
    /**
     * Kept as given, so getCertificates returns the caller's own collection.
     */
    private Collection certificates;
    /**
     * Messages and validator type names indexed by position; it is filled in the static
     * initializer.
     */
    private static String[] stringTable;

    @Override
    public Collection getCertificates() {
        return certificates;
    }

    /**
     * Every element must be an X509Certificate, or the cast throws ClassCastException. Two
     * certificates with equal subjects, such as a renewed CA, share one list, so lookups by name
     * may return several candidates.
     */
    CollectionChainValidator( String validatorType, Collection collectionCerts ) {
        super( stringTable[1], validatorType );

        this.certificates = collectionCerts;
        certsByPrincipal = new HashMap();
        for ( Iterator itr = collectionCerts.iterator(); itr.hasNext(); ) {
            X509Certificate cert = (X509Certificate) itr.next();
            X500Principal subject = cert.getSubjectX500Principal();
            Collection certs = (Collection) certsByPrincipal.get( subject );
            if ( certs == null ) {
                certs = new ArrayList( 2 );
                certsByPrincipal.put( subject, certs );
            }
            certs.add( cert );
        }
    }

    /**
     * Throws for a null or empty chain; otherwise it returns the chain that was actually
     * validated, which may be one element longer than the input.
     */
    @Override
    X509Certificate[] validate(X509Certificate[] certs, Collection cols, Object obj) throws CertificateException {
        if (certs == null || certs.length == 0) throw new CertificateException(stringTable[0]);

        // With no fixed validation date the current time is used, and the same date is passed to
        // buildChain so both steps judge validity at one instant.
        Date date = this.validationDate;
        if (date == null) date = new Date();
        
        certs = buildChain(certs, date);
        
        // Each pass pairs certs[i] with certs[i+1] as its issuer; for a chain of three
        // certificates the passes are i=1 then i=0, so the top certificate is never an issued cert
        // here.
        for (int i=certs.length-2; i>=0; i--) {
            X509Certificate issuer = certs[i+1];
            X509Certificate cert = certs[i];
            
            // check validity first so it will be reported before signature errors
            try {
                cert.checkValidity(date);
            } catch (CertificateExpiredException x) {
                throw new ChainValidationException(ChainValidationException.CERT_EXPIRED, cert);
            } catch (CertificateNotYetValidException x) {
                throw new ChainValidationException(ChainValidationException.CERT_NOT_YET_VALID, cert);
            }
            
            // The issuer name must match exactly before the signature is tried, so a wrong order
            // is reported as a naming error, not a signature error.
            if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                throw new ChainValidationException(ChainValidationException.NAME_CHAINING, cert);
            }
            
            try {
                cert.verify( issuer.getPublicKey() );
            } catch (GeneralSecurityException x) {
                throw new ChainValidationException(ChainValidationException.SIGNATURE_ERROR, cert, x);
            }

            // check for critical extensions (including basic constraints)
            if ( i != 0) checkCriticalExtensions(cert, i);
        }
        
        // The top certificate is not checked for a signature; only its dates and, below, its CA
        // extensions are checked.
        int last = certs.length-1;
        X509Certificate lastCert = certs[last];
        try {
            lastCert.checkValidity(date);
        } catch (CertificateExpiredException x) {
            throw new ChainValidationException(ChainValidationException.CERT_EXPIRED, lastCert);
        } catch (CertificateNotYetValidException x) {
            throw new ChainValidationException(ChainValidationException.CERT_NOT_YET_VALID, lastCert);
        }

        // check for critical extensions of the last certificate if it is v3
        if (last != 0 && lastCert.getVersion() == 3 ) checkCriticalExtensions(lastCert, last);
        
        // The returned array is the built chain, not necessarily the argument.
        return certs;
    }
    
    /**
     * The second argument counts the certificates below this one in the chain, i.e. its index, and
     * is used for the path length check.
     */
    private void checkCriticalExtensions( X509Certificate issuer, int length ) throws CertificateException {
        
        Set oids = issuer.getCriticalExtensionOIDs();
        // Each check removes the OIDs it handles from this set.
        if ( oids == null ) oids = Collections.EMPTY_SET;

        checkBasicConstraints( issuer, oids, length );
        checkKeyUsage( issuer, oids );
        checkNetscapeCertType( issuer, oids );
    }

    /**
     * Which certificate type is required depends on validatorType: one table value skips the
     * check, two demand the client type, two demand the CA type, and any other value is rejected
     * with the type appended to the message.
     */
    private void checkNetscapeCertType( X509Certificate issuer, Set oids ) 
    	throws CertificateException 
    {
        if ( validatorType.equals( stringTable[12] )) {
            return;
        }
        if ( validatorType.equals( stringTable[11] )
            || validatorType.equals( stringTable[18] )) {
            if ( !hasCertType( issuer, SSL_CLIENT_CERT_TYPE )) {
        	throw new ChainValidationException(stringTable[17],
						ChainValidationException.EXTENSION_MISMATCH,
						issuer);
            }
            else oids.remove( NETSCAPE_CERT_TYPE_OID );
        }
        else if ( validatorType.equals( stringTable[16] ) 
                  || validatorType.equals( stringTable[15] )) {
            if ( !hasCertType( issuer, SSL_CA_CERT_TYPE )) {
        	throw new ChainValidationException(stringTable[14],
						ChainValidationException.EXTENSION_MISMATCH,
						issuer);
            }
            else oids.remove( NETSCAPE_CERT_TYPE_OID );
        }
        else {
            throw new CertificateException( stringTable[13]
					     + validatorType );
        }
    }

    /**
     * Returns true when the extension is absent, so only certificates that carry the extension can
     * fail this test.
     */
    static boolean hasCertType( X509Certificate cert, String type ) {
	try {
	    NetscapeCertTypeExtension typeExt;
	    if ( cert instanceof X509CertImpl ) {
		typeExt = (NetscapeCertTypeExtension) 
		    ((X509CertImpl)cert).getExtension( NETSCAPE_CERT_TYPE_ID );
		// The implementation class parses the extension itself; the else branch handles other
		// certificate classes by unwrapping the DER value by hand.
		if ( typeExt == null ) return true;
	    }
	    else {
		byte[] derValue = 
		    cert.getExtensionValue( NETSCAPE_CERT_TYPE_OID );
		if ( derValue == null ) return true;
		DerInputStream derIn = new DerInputStream( derValue );
		// The extension value is an OCTET STRING that wraps the DER BIT STRING holding the type
		// flags, so two layers are unwrapped.
		byte[] octData = derIn.getOctetString();
		byte[] finalValue = (new DerValue(octData))
		    .getUnalignedBitString().toByteArray();
		typeExt = new NetscapeCertTypeExtension( finalValue );
	    }
	    // The extension returns a Boolean for the named flag.
	    return ((Boolean)typeExt.get( type )).booleanValue();
	} catch ( IOException ioe ) {
	    // an unparsable extension does not grant the type
	}
	// Reached only when parsing threw IOException.
	return false;
    }

    /**
     * getBasicConstraints returns -1 for a non-CA and otherwise the allowed path length, or
     * Integer.MAX_VALUE when unlimited.
     */
    private void checkBasicConstraints( X509Certificate issuer,
                                        Set oids,
                                        int length ) 
    	throws CertificateException 
    {
        oids.remove( BASIC_CONSTRAINTS_OID );
        int constraint = issuer.getBasicConstraints();
        if ( constraint < 0 ) {
            throw new ChainValidationException( stringTable[2],
						  ChainValidationException.EXTENSION_MISMATCH,
						  issuer);
        }
        else if ( length - 1 > constraint ) {
            // With length 2 and a path length of 0 the check sees 1 > 0 and fails, since one CA
            // sits below this one; with length 1 it sees 0 > 0 and passes.
            throw new ChainValidationException( stringTable[3],
						  ChainValidationException.EXTENSION_MISMATCH,
						  issuer);
        }
    }
    

    /**
     * Both usage OIDs are removed, but only the basic key usage bits are tested.
     */
    private void checkKeyUsage( X509Certificate issuer, Set oids ) throws CertificateException {
        oids.remove( KEY_USAGE_OID );
        oids.remove( EXTENDED_KEY_USAGE_OID );
        // A null result means there is no key usage extension, and any use is allowed.
        boolean[] usage = issuer.getKeyUsage();
        if ( usage == null ) return;
        // Index 5 is the keyCertSign bit of the X.509 KeyUsage list; a shorter array cannot have
        // it set.
        if ( usage.length < 6 || usage[5] == false ) {
            throw new ChainValidationException( stringTable[19],
						  ChainValidationException.EXTENSION_MISMATCH,
						  issuer);
        }
    }

    
    /**
     * A chain that has no certificate in the collection and whose last certificate is self-issued
     * always ends in NO_TRUSTED_CERT.
     */
    private X509Certificate[] buildChain( X509Certificate[] certs, Date date ) throws CertificateException {
        List chain = new ArrayList( certs.length );
        
        int i;
        
        // Any match, even a leaf, makes the given chain count as already anchored, and it is
        // returned without being extended.
        for (i=0; i<certs.length; i++) {
            X509Certificate found = findCertificate(certs[i]);
            if (found != null) {
                // a certificate of the given chain is already in the collection
                if (DEBUG != null && Debug.isOn(stringTable[9])) {
                    System.out.println(stringTable[6]);
                    System.out.println(found);
                }
                return certs;
            }
        }
        
        // The chain is copied to a list so one issuer can be appended.
        for (i=0; i<certs.length; i++) {
            chain.add(certs[i]);
            if (DEBUG != null && Debug.isOn(stringTable[9])) {
                System.out.println(stringTable[10] + certs[i].toString());
            }
        }
        
        X509Certificate lastCert = certs[certs.length-1];
        X500Principal subject = lastCert.getSubjectX500Principal();
        X500Principal issuer = lastCert.getIssuerX500Principal();
        if (subject.equals(issuer) == false) {
            // look for the issuer of the last certificate in the collection
            List issuerCerts = (List)certsByPrincipal.get(issuer);
            if (issuerCerts != null) {
                for (Iterator issuerItr = issuerCerts.iterator(); issuerItr.hasNext(); ) {
                    X509Certificate candidate = (X509Certificate) issuerItr.next();
                    try {
                        // make sure it's the right one
                        candidate.checkValidity(date);
                        // The candidate's key must verify the last certificate's signature; a
                        // candidate that is expired, not yet valid, or fails here is skipped, not
                        // fatal.
                        lastCert.verify(candidate.getPublicKey());
                        chain.add(candidate);
                        if (DEBUG != null && Debug.isOn(stringTable[9])) {
                            System.out.println(stringTable[6]);
                            System.out.println(candidate);
                        }
                        // The first candidate that passes wins; later ones with the same name are
                        // not tried.
                        return (X509Certificate[])chain.toArray(EMPTY_CERT_ARRAY);
                    } 
                    catch (CertificateExpiredException x) {
                        if (DEBUG != null && Debug.isOn(stringTable[9])) {
                            System.out.println(stringTable[7]);
                            System.out.println(candidate);
                        }
                    }
                    catch (CertificateNotYetValidException x) {
                        if (DEBUG != null && Debug.isOn(stringTable[9])) {
                            System.out.println(stringTable[4]);
                            System.out.println(candidate);
                        }
                    }
                    catch (GeneralSecurityException x) {
                        if (DEBUG != null && Debug.isOn(stringTable[9])) {
                            System.out.println(stringTable[8]);
                            System.out.println(candidate);
                        }
                    }
                }
            }
        }
        
        
        if (DEBUG != null && Debug.isOn(stringTable[9])) {
            System.out.println(stringTable[5]);
        }
        // Reached when no candidate qualified or the last certificate was self-issued.
        throw new ChainValidationException(ChainValidationException.NO_TRUSTED_CERT);
    }
    
    
    /**
     * Returns forCert itself, not the stored instance, when an equal certificate is held under the
     * same subject name.
     */
    private X509Certificate findCertificate(X509Certificate forCert) {
        X500Principal name = forCert.getSubjectX500Principal();
        
        List possible = (List)certsByPrincipal.get(name);
        if (possible == null) return null;
        
        for (Iterator searching = possible.iterator(); searching.hasNext(); ) {
            X509Certificate found = (X509Certificate) searching.next();
            if (found.equals(forCert)) return forCert;
        }
            
        return null;
    }

    /**
     * Runs once at class load; stringTable and DEBUG are both needed before any instance or debug
     * check runs.
     */
    static
    {
    String[] s = new String[20];
    SSL_CA_CERT_TYPE = xorToString(xorToChars(""));
    EXTENDED_KEY_USAGE_OID = xorToString(xorToChars(""));
    CERTIFICATE_POLICIES_OID = xorToString(xorToChars(""));
    BASIC_CONSTRAINTS_OID = xorToString(xorToChars(""));
    NETSCAPE_CERT_TYPE_OID = xorToString(xorToChars(""));
    KEY_USAGE_OID = xorToString(xorToChars(""));
    SSL_CLIENT_CERT_TYPE = xorToString(xorToChars(""));
    s[0] = xorToString(xorToChars(""));
    s[1] = xorToString(xorToChars(""));
    s[2] = xorToString(xorToChars(""));
    s[3] = xorToString(xorToChars(""));
    s[4] = xorToString(xorToChars(""));
    s[5] = xorToString(xorToChars(""));
    s[6] = xorToString(xorToChars(""));
    s[7] = xorToString(xorToChars(""));
    s[8] = xorToString(xorToChars(""));
    s[9] = xorToString(xorToChars(""));
    s[10] = xorToString(xorToChars(""));
    s[11] = xorToString(xorToChars(""));
    s[12] = xorToString(xorToChars(""));
    s[13] = xorToString(xorToChars(""));
    s[14] = xorToString(xorToChars(""));
    s[15] = xorToString(xorToChars(""));
    s[16] = xorToString(xorToChars(""));
    s[17] = xorToString(xorToChars(""));
    s[18] = xorToString(xorToChars(""));
    s[19] = xorToString(xorToChars(""));
    stringTable = s;
    // The identifier object for the type extension comes from the extension class, alongside the
    // string form above.
    NETSCAPE_CERT_TYPE_ID = NetscapeCertTypeExtension.NetscapeCertType_Id;
    DEBUG = Debug.getInstance(xorToString(xorToChars("")));
    }

    // single-character strings get their first char flipped
    private static char[] xorToChars(String s)
    {
        // Strings of any length other than one pass through unchanged.
        char[] ac = s.toCharArray();
        if (ac.length != 1)
            return ac;
        ac[0] ^= '@';
        return ac;
    }

    // XORs every char with a repeating five-char key
    private static String xorToString(char ac[])
    {
        // Each char is XORed in place, so the passed array is changed and must not be shared.
        int i = 0;
        while (i < ac.length) {
            int key;
            // The key repeats every five positions; index 7, for example, uses the case for 7 % 5
            // = 2.
            switch (i % 5) {
                case 0:
                    key = 'a';
                    break;
                case 1:
                    key = '=';
                    break;
                case 2:
                    key = '(';
                    break;
                case 3:
                    key = '9';
                    break;
                default:
                    key = '@';
                    break;
            }
            ac[i] = (char) (ac[i] ^ key);
            i++;
        }
        // Interning lets equal decoded strings share one instance.
        return (new String(ac)).intern();
    }
}
