package com.tangosol.io.pof;

import java.io.IOException;

/**
 * Stand-in for the cache server's POF writer interface: writes indexed properties of a portable
 * object (only the members this project calls).
 */
public interface PofWriter {
    void writeInt(int index, int value) throws IOException;

    void writeString(int index, String value) throws IOException;
}
