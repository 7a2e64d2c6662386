package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;

/**
 * Stand-in for the cache server's abstract entry processor; subclasses implement process.
 */
public abstract class AbstractProcessor implements InvocableMap.EntryProcessor {
}
