package com.tangosol.net;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the cache server's cache factory. The stand-in "cluster" is the current JVM: named
 * caches are held in this process only and are shared by everything running in it (examples,
 * handlers, tests); separate processes do not see each other's data.
 */
public class CacheFactory {
    private static final Logger logger = LoggerFactory.getLogger(CacheFactory.class);

    private static final Map<String, NamedCache> caches = new HashMap<>();
    private static boolean clusterStarted = false;

    /** Starts this JVM's in-process cluster, once. */
    public static synchronized void ensureCluster() {
        if (!clusterStarted) {
            clusterStarted = true;
            logger.info("in-process cache cluster started");
        }
    }

    /** Returns the named cache, creating it on first use. */
    public static synchronized NamedCache getCache(String name) {
        ensureCluster();
        return caches.computeIfAbsent(name, NamedCache::new);
    }
}
