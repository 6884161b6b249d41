/*
 * A small replacement, written for this project, for the platform security library's class of the
 * same name, which cannot be had here. It holds only what this project calls.
 */
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An object identifier, made from its dotted string.
 */
public final class ObjectIdentifier {

    private final ASN1ObjectIdentifier oid;

    public ObjectIdentifier(String dotted) {
        oid = new ASN1ObjectIdentifier(dotted);
    }

    @Override
    public String toString() {
        return oid.getId();
    }
}
