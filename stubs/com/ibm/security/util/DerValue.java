/*
 * A small replacement, written for this project, for the platform security library's class of the
 * same name, which cannot be had here. It holds only what this project calls; BouncyCastle reads
 * the DER.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * One DER value.
 */
public final class DerValue {

    private final ASN1Primitive value;

    public DerValue(byte[] encoding) throws IOException {
        value = ASN1Primitive.fromByteArray(encoding);
    }

    // the bits of a BIT STRING, whose length need not be a whole number of bytes
    public BitArray getUnalignedBitString() throws IOException {
        if (!(value instanceof ASN1BitString))
            throw new IOException("DER value is not a bit string");
        return new BitArray(((ASN1BitString) value).getBytes());
    }
}
