package com.pelvofen.atg.util;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * Rolls the file once the bytes written to it reach a given size.
 */
public class FileSizeRolloverStrategy implements RolloverStrategy {

    private long maxSize;
    private long checkInterval = -1;

    /** @param maxSize the size in bytes at which the file rolls */
    public FileSizeRolloverStrategy(long maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public void configure(Map properties) throws IOException {
        // set through the constructor
    }

    @Override
    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    @Override
    public long getCheckInterval() {
        return checkInterval;
    }

    @Override
    public boolean rolloverNow(Date creationDate, long bytesProcessed) {
        return bytesProcessed >= maxSize;
    }

    @Override
    public String toString() {
        return "FileSizeRolloverStrategy(size=" + maxSize + ")";
    }
}
