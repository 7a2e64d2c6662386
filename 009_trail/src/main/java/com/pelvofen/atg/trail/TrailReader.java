package com.pelvofen.atg.trail;

import com.pelvofen.atg.trail.exceptions.GGException;
import com.pelvofen.atg.trail.tao.Record;
import com.pelvofen.atg.trail.tao.Transaction;

import java.util.List;

/**
 * Represents a reader for a GG Trail (file stream)
 */
public interface TrailReader extends TrailEventProducer
{
	/**
	 * Values accepted by setRunMode. A reader is also a TrailEventProducer, so listeners subscribe
	 * to events directly on the reader.
	 */
	public static final int RUN_AND_WAIT_MODE = 1;
	public static final int RUN_AND_STOP_MODE = 2;

	/**
	 * set the run mode for this reader
	 * @param mode
	 * can be RUN_AND_WAIT_MODE or RUN_AND_STOP_MODE
	 */
	public void setRunMode(int mode);
	
	/**
	 * moves the reader forward by one record
	 * @return the record at the forward position or
	 * null if no more records exist to be read in the
	 * forward direction
	 * @throws GGException on exceptions
	 */
	public Record readRecord()
		throws GGException;

	/**
	 * reads the next transaction at or after the reader
	 * position
	 * @return the next transaction
	 * null if none exists
	 * @throws GGException on exceptions
	 */
	public Transaction readTransaction()
		throws GGException;

	/**
	 * get the next n records
	 * @param batchSize
	 * @return list of n records
	 * @throws GGException on exceptions
	 */
	public List readNRecords(Integer batchSize)
		throws GGException;

	/**
	 * read the next batchSize transactions
	 * @param batchSize
	 * @return a list of transactions
	 * @throws GGException on exceptions
	 */
	public List readNTransactions(Integer batchSize)
		throws GGException;

	/**
	 * go to trail and position
	 * @param trailName
	 * @param position
	 * @throws GGException on exceptions
	 */
	public void gotoTrailAndPosition(String trailName, long position)
		throws GGException;

	/**
	 * goto checkpoint
	 * goto to the current checkpoint - used by
	 * trail consumers
	 * @throws GGException on exceptions
	 */
	public void gotoCheckPoint()
		throws GGException;

	/**
	 * goto first record
	 * @throws GGException on exceptions
	 */
	public void gotoFirstRecord()
		throws GGException;

	/**
	 * read the previous record
	 * @throws GGException on exceptions
	 */
	public void gotoPrevRecord()
		throws GGException;

	/**
	 * goto the next record
	 * @throws GGException on exceptions
	 */
	public void gotoNextRecord()
		throws GGException;

	/**
	 * goto the last record
	 * @throws GGException on exceptions
	 */
	public void gotoLastRecord()
		throws GGException;
	
	/**
	 * goto the first transaction in the trail
	 * @throws GGException on exceptions
	 */
	public void gotoFirstTransaction()
		throws GGException;
	
	/**
	 * goto previous transaction in the trail
	 * @throws GGException on exceptions
	 */
	public void gotoPrevTransaction()
		throws GGException;
	
	/**
	 * goto the next transaction in the trail
	 * @throws GGException on exceptions
	 */
	public void gotoNextTransaction()
		throws GGException;
	
	/**
	 * goto the last transaction in the trail
	 * @throws GGException on exceptions
	 */
	public void gotoLastTransaction()
		throws GGException;

	
	
	/**
	 * Set the checkpoint that gotoCheckPoint returns to. It can go at the start or end of the
	 * trail, at the start of a given transaction or record, or at a file name plus position. The
	 * position has the same meaning as in gotoTrailAndPosition.
	 */
	public void moveCheckPointToStart()
		throws GGException;
	public void moveCheckPointToEnd()
		throws GGException;
	public void moveCheckPointToTxStart(Transaction tx)
		throws GGException;
	public void moveCheckPointToRecStart(Record rec)
		throws GGException;
	public void moveCheckPointToFileAndPosition(String fileName, long position)
		throws GGException;

	/**
	 * close the corresponding file stream
	 * @throws GGException on exceptions
	 */
	public void close()
		throws GGException;
}
