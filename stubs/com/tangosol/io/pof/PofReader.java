package com.tangosol.io.pof;

import java.io.IOException;

/**
 * Stand-in for the cache server's POF reader interface: reads indexed properties of a portable
 * object (only the members this project calls).
 */
public interface PofReader {
    int readInt(int index) throws IOException;

    String readString(int index) throws IOException;
}
