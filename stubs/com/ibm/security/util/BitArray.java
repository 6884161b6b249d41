/*
 * A small replacement, written for this project, for the platform security library's class of the
 * same name, which cannot be had here. It holds only what this project calls.
 */
package com.ibm.security.util;

/**
 * The bits of a bit string, the first bit the highest of the first byte.
 */
public final class BitArray {

    private final byte[] bytes;

    BitArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }
}
