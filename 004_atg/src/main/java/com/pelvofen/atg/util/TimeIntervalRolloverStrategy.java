package com.pelvofen.atg.util;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * Rolls the file once the time since its creation reaches a given interval.
 */
public class TimeIntervalRolloverStrategy implements RolloverStrategy {

    private long interval;
    private long checkInterval = -1;

    /** @param interval the file's lifetime in ms, after which it rolls */
    public TimeIntervalRolloverStrategy(long interval) {
        this.interval = interval;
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
        return System.currentTimeMillis() - creationDate.getTime() >= interval;
    }

    @Override
    public String toString() {
        return "TimeIntervalRolloverStrategy(interval=" + interval + "ms)";
    }
}
