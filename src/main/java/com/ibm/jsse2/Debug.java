/*
 * Reads javax.net.debug once, at class initialisation, and lowercases it, so later changes to the
 * property are not seen. Options are matched as substrings, so "ssl" is also on when the value
 * holds "sslctx".
 */
package com.ibm.jsse2;

import java.util.Locale;

/**
 * Debug switch of the JSSE, read from the system property {@code javax.net.debug}: an option is on
 * when the property's value contains it, or contains {@code all}.
 */
public class Debug {

    private static final String args =
        System.getProperty("javax.net.debug", "").toLowerCase(Locale.ENGLISH);

    private Debug() {
    }

    // null while debugging is off for that option
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        // An unset or empty property turns every option off, even "all".
        if (args.length() == 0)
            return false;
        return args.indexOf("all") != -1
            || args.indexOf(option.toLowerCase(Locale.ENGLISH)) != -1;
    }
}
