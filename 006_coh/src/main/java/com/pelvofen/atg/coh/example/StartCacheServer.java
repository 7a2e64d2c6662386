/*
 * Starts a Coherence cache server node, ignoring any command-line arguments.
 */
package com.pelvofen.atg.coh.example;

import com.tangosol.net.DefaultCacheServer;

public class StartCacheServer {
    public static void main(String[] args) {
        DefaultCacheServer.main(new String[]{});
    }
}
