/*
 * The constructor is private, so DEFAULT is the only instance. MIN_AES_VERSION is that same
 * object, so comparisons between the two hold by reference.
 */
package com.ibm.jsse2;

/**
 * A protocol version by its wire number (SSLv3 0x0300, TLSv1 0x0301).
 */
final class ProtocolVersion {

    // TLSv1, the default protocol
    static final ProtocolVersion DEFAULT = new ProtocolVersion(0x0301);

    // AES suites exist from TLS 1.0 on
    static final ProtocolVersion MIN_AES_VERSION = DEFAULT;

    final int version;

    private ProtocolVersion(int version) {
        this.version = version;
    }
}
