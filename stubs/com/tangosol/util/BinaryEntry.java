package com.tangosol.util;

/**
 * Stand-in for the cache server's binary entry: an entry that also exposes its serialized key
 * and the backing map that holds it.
 */
public interface BinaryEntry extends InvocableMap.Entry {
    Binary getBinaryKey();

    ObservableMap getBackingMap();
}
