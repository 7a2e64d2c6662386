package com.tangosol.util;

/**
 * Stand-in for the cache server's filter interface: selects cache values.
 */
public interface Filter {
    boolean evaluate(Object value);
}
