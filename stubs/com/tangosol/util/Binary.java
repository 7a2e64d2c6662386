package com.tangosol.util;

import java.util.Arrays;

/**
 * Stand-in for the cache server's Binary: an immutable byte sequence (the serialized form of a
 * cache key or value), compared by content.
 */
public final class Binary {
    private final byte[] bytes;

    public Binary(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Binary && Arrays.equals(bytes, ((Binary) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return "Binary(length=" + bytes.length + ")";
    }
}
