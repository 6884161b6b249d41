/*
 * A small replacement, written for this project, for the platform security library's class of the
 * same name, which cannot be had here. It holds only what this project calls.
 */
package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.ObjectIdentifier;

/**
 * The Netscape certificate type extension: the purposes a certificate may serve, one bit each.
 */
public class NetscapeCertTypeExtension {

    public static ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    // the names of the bits, by bit number; bit 4 is reserved
    private static final String[] NAMES = {
        "SSL client", "SSL server", "S/MIME", "object signing", null,
        "SSL CA", "S/MIME CA", "object-signing CA"
    };

    private final byte[] bits;

    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits.clone();
    }

    // Boolean: whether the named bit is set
    public Object get(String name) throws IOException {
        for (int i = 0; i < NAMES.length; i++) {
            if (name.equals(NAMES[i])) {
                boolean set = i / 8 < bits.length && (bits[i / 8] & (0x80 >> (i % 8))) != 0;
                return Boolean.valueOf(set);
            }
        }
        throw new IOException("Unknown certificate type: " + name);
    }
}
