package com.tangosol.io.pof;

import java.io.IOException;

/**
 * Stand-in for the cache server's portable-object interface: an object that reads and writes its
 * own indexed properties.
 */
public interface PortableObject {
    void readExternal(PofReader reader) throws IOException;

    void writeExternal(PofWriter writer) throws IOException;
}
