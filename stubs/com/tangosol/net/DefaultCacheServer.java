package com.tangosol.net;

/**
 * Stand-in for the cache server's default cache server: starts this JVM's in-process cluster
 * (see {@link CacheFactory}) and waits until the process is stopped.
 */
public class DefaultCacheServer {
    public static void main(String[] args) {
        CacheFactory.ensureCluster();
        System.out.println("Started DefaultCacheServer (in-process stand-in); waiting, stop with Ctrl-C");
        Object lock = new Object();
        synchronized (lock) {
            try {
                while (true) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
