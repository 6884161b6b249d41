/*
 * Reads the property on every call; only the value "true", in any letter case, turns it on.
 */
package com.ibm.jsse2;

/**
 * FIPS mode of the JSSE: on when the system property {@code com.ibm.jsse2.fips} is {@code true},
 * off otherwise.
 */
final class FipsMode {

    private FipsMode() {
    }

    static boolean isEnabled() {
        return Boolean.getBoolean("com.ibm.jsse2.fips");
    }
}
