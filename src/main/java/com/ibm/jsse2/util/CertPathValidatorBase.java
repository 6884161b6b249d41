/*
 * Base class of chain validators. getInstance always builds a CollectionChainValidator over the
 * given trusted certificates, whatever type is named. The public validate delegates to the
 * package-private three-argument form with no extra certificates and no parameter, and subclasses
 * do all the checking there. Because the constructor is package-private, only classes in this
 * package can extend it.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * A certificate-chain validator of a given validator type.
 */
public abstract class CertPathValidatorBase {

    static final X509Certificate[] EMPTY_CERT_ARRAY = new X509Certificate[0];

    // the date the chain is validated at; null: now
    Date validationDate;

    final String validatorType;

    CertPathValidatorBase(String type, String validatorType) {
        this.validatorType = validatorType;
    }

    // a validator of that type over the trusted certificates
    public static CertPathValidatorBase getInstance(String validatorType, Collection trustedCerts) {
        return new CollectionChainValidator(validatorType, trustedCerts);
    }

    // validates the chain, end-entity certificate first, and returns it up to a trusted certificate
    public X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
        return validate(chain, null, null);
    }

    /**
     * Implementations must accept null for otherCerts and parameter, since the public validate
     * always passes null for both.
     */
    abstract X509Certificate[] validate(X509Certificate[] chain, Collection otherCerts, Object parameter)
        throws CertificateException;

    // the trusted certificates
    public abstract Collection getCertificates();
}
