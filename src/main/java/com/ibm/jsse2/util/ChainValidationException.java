/*
 * A CertificateException that also carries a reason code and the failing certificate, so callers
 * can catch either the general type or this one. The reason code indexes REASONS, which supplies
 * the default message. The constructors chain down to the message form, the only one that stores
 * the fields.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate chain refused by a validator: the reason, and the certificate that failed (null when
 * no certificate of the chain is to blame).
 */
public class ChainValidationException extends CertificateException {

    /**
     * The codes are 0-based positions in REASONS; a new code needs its message at the same index.
     */
    public static final int NO_TRUSTED_CERT = 0;
    public static final int CERT_EXPIRED = 1;
    public static final int CERT_NOT_YET_VALID = 2;
    public static final int NAME_CHAINING = 3;
    public static final int SIGNATURE_ERROR = 4;
    public static final int EXTENSION_MISMATCH = 5;

    private static final String[] REASONS = {
        "no trusted certificate", "certificate expired", "certificate not yet valid",
        "issuer name does not chain", "signature does not verify", "extension mismatch"
    };

    private final int reason;
    private final X509Certificate certificate;

    public ChainValidationException(int reason) {
        this(reason, null);
    }

    public ChainValidationException(int reason, X509Certificate certificate) {
        // A reason outside 0 to 5, for example 6, throws ArrayIndexOutOfBoundsException before the
        // exception is created.
        this(REASONS[reason], reason, certificate);
    }

    public ChainValidationException(int reason, X509Certificate certificate, Throwable cause) {
        this(reason, certificate);
        // initCause succeeds because the constructors it chains to never set a cause; a second
        // initCause would throw IllegalStateException.
        initCause(cause);
    }

    /**
     * With a caller-given message, REASONS is not read, so the reason is stored without any range
     * check.
     */
    public ChainValidationException(String message, int reason, X509Certificate certificate) {
        super(message);
        this.reason = reason;
        this.certificate = certificate;
    }

    public int getReason() {
        return reason;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
