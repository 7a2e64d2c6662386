package com.tangosol.util;

/**
 * Stand-in for the cache server's base utility class: only the null-safe equals this project calls.
 */
public class Base {
    /** True if both are null or a equals b. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
