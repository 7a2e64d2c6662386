/*
 * Keeps each cache as Java-serialized Binary keys and values in a ReadWriteBackingMap inside this
 * JVM, so put, get and remove each round-trip through object streams; in the library NamedCache is
 * an interface, but this stub is a class.
 */
package com.tangosol.net;

import com.tangosol.net.cache.ReadWriteBackingMap;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ObservableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the cache server's named cache. It lives in this JVM (see {@link CacheFactory}):
 * keys and values are kept serialized, as {@link Binary}, in a {@link ReadWriteBackingMap}, so
 * callers always get copies; a value must be serializable.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class NamedCache implements InvocableMap {

    private final String name;
    private final ReadWriteBackingMap backingMap = new ReadWriteBackingMap();

    NamedCache(String name) {
        this.name = name;
    }

    public Object put(Object key, Object value) {
        return fromBinary((Binary) backingMap.put(toBinary(key), toBinary(value)));
    }

    public Object get(Object key) {
        return fromBinary((Binary) backingMap.get(toBinary(key)));
    }

    public Object remove(Object key) {
        return fromBinary((Binary) backingMap.remove(toBinary(key)));
    }

    public int size() {
        return backingMap.size();
    }

    @Override
    public Map invokeAll(Filter filter, EntryProcessor processor) {
        Map result = new HashMap();
        synchronized (backingMap) {
            for (Binary key : new ArrayList<Binary>(backingMap.keySet())) {
                Object value = fromBinary((Binary) backingMap.get(key));
                if (filter.evaluate(value)) {
                    Object k = fromBinary(key);
                    // The processor gets a deserialized snapshot entry with no setValue, so unlike
                    // the library it cannot change the cached value.
                    result.put(k, processor.process(new Entry(key, k, value)));
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "NamedCache(name=" + name + ", size=" + size() + ")";
    }

    private class Entry implements BinaryEntry {
        private final Binary binaryKey;
        private final Object key;
        private final Object value;

        Entry(Binary binaryKey, Object key, Object value) {
            this.binaryKey = binaryKey;
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        public boolean isPresent() {
            return backingMap.containsKey(binaryKey);
        }

        public Binary getBinaryKey() {
            return binaryKey;
        }

        public ObservableMap getBackingMap() {
            return backingMap;
        }
    }

    private static Binary toBinary(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot serialize " + o, e);
        }
        return new Binary(bytes.toByteArray());
    }

    private static Object fromBinary(Binary b) {
        if (b == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b.toByteArray()))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot deserialize " + b, e);
        }
    }
}
