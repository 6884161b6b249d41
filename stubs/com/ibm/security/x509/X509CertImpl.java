/*
 * A plain stand-in, written for this project, for the platform security library's certificate
 * class, which cannot be had here. Nothing makes one: the certificates this project meets are the
 * platform's own, whose extensions it reads from their encoding.
 */
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate {

    // the decoded extension of that identifier, or null
    public abstract Object getExtension(ObjectIdentifier id);
}
