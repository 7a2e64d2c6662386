package com.tangosol.net.cache;

import com.tangosol.util.ObservableMap;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the cache server's read-write backing map: an internal cache in front of a store.
 * Here the store is a map in this process (standing for the database a cache store would write
 * to): put and remove write through to it, and get reloads an entry missing from the internal
 * cache. Removing a key from the internal cache alone therefore only drops the cached copy.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ReadWriteBackingMap extends AbstractMap implements ObservableMap {

    private static class InternalCache extends HashMap implements ObservableMap {
    }

    private final ObservableMap internalCache = new InternalCache();
    private final Map store = new HashMap();

    public ObservableMap getInternalCache() {
        return internalCache;
    }

    @Override
    public synchronized Object get(Object key) {
        Object value = internalCache.get(key);
        if (value == null && (value = store.get(key)) != null) {
            internalCache.put(key, value);
        }
        return value;
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        Object old = get(key);
        store.put(key, value);
        internalCache.put(key, value);
        return old;
    }

    @Override
    public synchronized Object remove(Object key) {
        Object old = get(key);
        store.remove(key);
        internalCache.remove(key);
        return old;
    }

    /** The entries currently held in the internal cache. */
    @Override
    public Set entrySet() {
        return internalCache.entrySet();
    }
}
