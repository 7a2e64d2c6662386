package com.pelvofen.atg.datasource.conf;

import com.pelvofen.atg.datasource.GGTranID;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-handler processing metrics: operation, transaction and
 * operation group counts, data size, and processed/checkpointed positions.
 */
public class DsMetric {

    private int opCount;

    private int tXCount;

    private int opGroupCount;

    private int timeElapsed;

    /**
     * The counters are not guarded by any lock. Callers sharing an instance across threads must
     * coordinate their own updates.
     */
    private volatile int dataSize;

	private final ReadWriteLock currProcLock = new ReentrantReadWriteLock();
	private final ReadWriteLock lastCPLock = new ReentrantReadWriteLock();
	private final ReadWriteLock lastOpGrpCommitLock = new ReentrantReadWriteLock();

    private static final Logger logger = LoggerFactory.getLogger(DsMetric.class);
	
    private GGTranID currentProcessed = null;

    private GGTranID lastCheckpointed = null;

    private GGTranID lastOpGroupCommitted = null;

    private String handlerName;

    /**
     * @return the currentProcessed
     */
    public GGTranID getCurrentProcessed() {
    	Lock lock = null;
    	try {
    		// The read lock is skipped when this thread already holds it. Then no lock is taken,
    		// and finally does not unlock one this method did not acquire.
    		if(((ReentrantReadWriteLock)currProcLock).getReadHoldCount() < 1) {
        		lock = currProcLock.readLock();
        		lock.lock();
    		}
			return currentProcessed;
		} catch (Exception e) {
			logger.warn("Exception while getting read lock on metric for handler : " + handlerName + 
			". Returning Null currentProcessed position " + e.getLocalizedMessage());
			// Any exception while locking or reading yields null, which callers cannot tell apart
			// from an unset position.
			return null;
		} finally {
			if(lock != null) {
				// Only a lock taken in this call is released, so read and write holds stay
				// balanced.
				lock.unlock();
				lock = null;
			}
		}
    }

    /**
     * @param currentProcessed the currentProcessed to set
     */
    public void setCurrentProcessed(GGTranID currentProcessed) {
    	Lock lock = null;
    	try {
    		// A thread that already holds the write lock sets the value without locking again. A
    		// thread holding only the read lock blocks here for good, because a
    		// ReentrantReadWriteLock cannot upgrade a read lock.
    		if(((ReentrantReadWriteLock)currProcLock).getWriteHoldCount() < 1) {
        		lock = currProcLock.writeLock();
        		lock.lock();
    		}
			this.currentProcessed = currentProcessed;

		} catch (Exception e) {
			logger.warn("Exception while getting write lock on metric for handler : " + handlerName + 
			". Returning Null currentProcessed position " + e.getLocalizedMessage());
			return;

		} finally {
			if(lock != null) {
				lock.unlock();
				lock = null;
			}
		}
    }

    /**
     *  reset operation resets the values
     */
    public void resetMe() {
    	dataSize = 0;
    	// Positions go back to null, so the getters report no position until a new one is set.
    	currentProcessed = null;
    	lastCheckpointed = null;
    	lastOpGroupCommitted = null;
    	opCount = 0;
    	opGroupCount = 0;
    	tXCount = 0;
    	timeElapsed = 0;
    }

    /**
     * Method to increment operation count.
     */
    public void incrementOpCount() {
    	opCount ++;
    }

    /**
     * Method to increment operation group count. 
     */
    public void incrementOpGroupCount() {
    	opGroupCount ++;
    }

    /**
     * Method to increment transaction count.
     */
    public void incrementTxCount() {
    	tXCount ++;
    }

    /**
     * @return the associated handler name
     */
    public String getHandlerName() {
		return handlerName;
	}

	/**
	 * @param handlerName value to set in association with handler name
	 */
	public void setHandlerName(String handlerName) {
		this.handlerName = handlerName;
	}

	/**
     * @return opCount
     */
    public int getOpCount() {
        return opCount;
    }

    /**
     * @param iopCount
     */
    public void setOpCount( int iopCount ) {
        this.opCount = iopCount;
    }

    /**
     * @return tXCount
     */
    public int gettXCount() {
        return tXCount;
    }

    /**
     * @param itXCount
     */
    public void settXCount( int itXCount ) {
        this.tXCount = itXCount;
    }

    /**
     * @return opGroupCount
     */
    public int getOpGroupCount() {
        return opGroupCount;
    }

    /**
     * @param iopGroupCount
     */
    public void setOpGroupCount( int iopGroupCount ) {
        this.opGroupCount = iopGroupCount;
    }

    /**
     * @return timeElapsed
     */
    public int getTimeElapsed() {
        return timeElapsed;
    }

    /**
     * @param itimeElapsed
     */
    public void setTimeElapsed( int itimeElapsed ) {
        this.timeElapsed = itimeElapsed;
    }

    /**
     * @return dataSize
     */
    public int getDataSize() {
        return dataSize;
    }

    /**
     * @param idataSize
     */
    public void setDataSize( int idataSize ) {
        this.dataSize = idataSize;
    }

    /**
     * @return the lastCheckpointed
     */
    public GGTranID getLastCheckpointed() {
        return lastCheckpointed;
    }

    /**
     * @param lastCheckpointed the lastCheckpointed to set
     */
    public void setLastCheckpointed(GGTranID lastCheckpointed) {
        this.lastCheckpointed = lastCheckpointed;
    }

	/**
	 * @return the last committed operation group position
	 */
	public GGTranID getLastOpGroupCommitted() {
		return lastOpGroupCommitted;
	}

	/**
	 * Sets the operation group last committed position.
	 * @param lastOpGroupCommitted
	 */
	public void setLastOpGroupCommitted(GGTranID lastOpGroupCommitted) {
		this.lastOpGroupCommitted = lastOpGroupCommitted;
	}
    
}
