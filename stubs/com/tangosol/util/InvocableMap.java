package com.tangosol.util;

import java.util.Map;

/**
 * Stand-in for the cache server's invocable map: runs an entry processor against the entries a
 * filter selects, with the nested entry and processor interfaces.
 */
public interface InvocableMap {
    /** Applies the processor to each entry whose value the filter accepts; returns key to result. */
    @SuppressWarnings("rawtypes")
    Map invokeAll(Filter filter, EntryProcessor processor);

    /** A cache entry as seen by an entry processor. */
    interface Entry {
        Object getKey();

        Object getValue();

        boolean isPresent();
    }

    /** Work run against one entry. */
    interface EntryProcessor {
        Object process(Entry entry);
    }
}
