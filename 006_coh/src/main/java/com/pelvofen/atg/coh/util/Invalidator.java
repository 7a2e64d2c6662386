/*
 * Entry processor that drops a key's cached value by removing it directly from the internal cache
 * of the entry's ReadWriteBackingMap, rather than removing it through the entry. Debug logging
 * records the entry's state before the removal and the removed value after. The class has no
 * fields, so its POF methods read and write nothing.
 */
package com.pelvofen.atg.coh.util;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.cache.ReadWriteBackingMap;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Invalidator extends AbstractProcessor implements PortableObject {

  private static final Logger logger = LoggerFactory.getLogger(Invalidator.class);

  @Override
  public Object process(InvocableMap.Entry entry) {

    BinaryEntry binaryEntry = (BinaryEntry)entry;
    // The cast assumes the cache is backed by a ReadWriteBackingMap; any other backing map makes
    // it throw ClassCastException.
    ReadWriteBackingMap rwbm = (ReadWriteBackingMap)binaryEntry.getBackingMap();
    ObservableMap internalCache = rwbm.getInternalCache();
    // The internal cache holds serialized keys, so the Binary key is used for the removal.
    Binary binaryKey = binaryEntry.getBinaryKey();

    if (logger.isDebugEnabled()) {

        // The key and value are read only under debug, so no deserialization happens otherwise.
        Object obj = entry.getValue();
        Object entryKey = entry.getKey();
        boolean isKeyPresent = entry.isPresent();
    
        logger.debug("removing cached value: binaryKey=["
                + binaryKey + "], key=" + entryKey + ", present=" + isKeyPresent + ", object=[" + obj + "]");
    }

    // now remove it directly from the internal cache of the read-write backing map
    Object old = internalCache.remove(binaryKey);

    if (logger.isDebugEnabled()) 
        logger.debug("removed cached value: binaryKey=[" + binaryKey + "], object=[" + old + "]");

    // Callers get null for every key processed.
    return null;
  }
  @Override
  public void readExternal(PofReader pofReader) throws IOException {
  }
  @Override
  public void writeExternal(PofWriter pofWriter) throws IOException {
  }
}
