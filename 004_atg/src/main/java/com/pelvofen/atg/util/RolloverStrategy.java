package com.pelvofen.atg.util;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * Implementations decide when RollingWriter should roll its active file. RollingWriter checks at
 * the smallest positive interval among its strategies and passes the char count kept by write as
 * bytesProcessed.
 */
public interface RolloverStrategy {
	/**
	 * Configure the rollover strategy with the provided properties.
	 * @param properties The properties to use to configure this strategy.
	 * @throws IOException If any problems occur during configure with these parameters.
	 */
	public void configure(Map properties) throws IOException;
	
    /**
     * Sets the time between checks for rollover operations in ms.
     * @param checkInterval The interval between checks, in ms.
     */
	public void setCheckInterval(long checkInterval);
	
    /**
     * Returns the time between checks for rollover operations in ms.
     * @return the time between checks for rollover operations in ms.  
     */
	public long getCheckInterval();
	
	/**
	 * Do a rollover check now.
	 * @param creationDate The files creation date.
	 * @param bytesProcessed The number of bytes written so far.
     * @return <code>true</code> if the file should be rolled over, <code>false</code>
     * otherwise.
	 */
	public boolean rolloverNow(Date creationDate, long bytesProcessed);
}
