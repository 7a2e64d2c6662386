package com.pelvofen.atg.trail;

import com.pelvofen.atg.trail.exceptions.GGException;
import com.pelvofen.atg.trail.tao.Record;
import com.pelvofen.atg.trail.tao.Transaction;

/**
 * listens or subscribes to events fired by a 
 * TrailEventProducer (publisher)
 */
public interface TrailListener
{
	/**
	 * called on a trail event
	 * @param event
	 */
	public void onTrailEvent(TrailEvent event)
		throws GGException;

	/**
	 * if you return false here then this
	 * record will not be passed to the listener
	 * @param record
	 * @return
	 */
	public boolean recordMatchesFilter(Record record)
		throws GGException;
	
	/**
	 * if you return false, this transaction
	 * will not be passed to the listener
	 * @param tx
	 * @return
	 * @throws GGException
	 */
	public boolean transactionMatchesFilter(Transaction tx)
		throws GGException;
}
