/*
 * A small replacement, written for this project, for the platform security library's class of the
 * same name, which cannot be had here. It holds only what this project calls; BouncyCastle reads
 * the DER.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Reads DER values one after the other from an encoding.
 */
public final class DerInputStream {

    private final ASN1InputStream in;

    public DerInputStream(byte[] encoding) throws IOException {
        in = new ASN1InputStream(encoding);
    }

    // the contents of the next value, which must be an OCTET STRING
    public byte[] getOctetString() throws IOException {
        ASN1Primitive value = in.readObject();
        if (!(value instanceof ASN1OctetString))
            throw new IOException("DER value is not an octet string");
        return ((ASN1OctetString) value).getOctets();
    }
}
