package com.pelvofen.atg.trail;

import com.pelvofen.atg.trail.exceptions.GGException;

/**
 * Fire TrailEvents
 * acts as publisher in publish subscribe model
 */
public interface TrailEventProducer
{
	/**
	 * Values for the mode argument of addTrailListener. Value 1 delivers a whole transaction as
	 * one event. Value 2 fires record events as the transaction forms, bracketed by begin and end
	 * events.
	 */
	public static final int MODE_TRANSACTION_AT_ONCE = 1;
	public static final int MODE_RECORD_AT_ONCE = 2;

	/**
	 * adds a TrailListener (subscriber) to this
	 * TrailEventProducer(publisher) so that the consumer gets events
	 * fired by this event producer.
	 * indicates whether each transaction event is to be fired at once
	 * or each record event is to be fired as the transaction is being
	 * formed (in this case the beginTransaction event gets fired at the
	 * beginning and the endTransaction event is fired at the end of
	 * the transaction)
	 * @param trailListener event subscriber
	 * @param mode MODE_TRANSACTION_AT_ONCE or MODE_RECORD_AT_ONCE
	 * @throws GGException on exception
	 */
	public void addTrailListener(TrailListener trailListener, int mode)
		throws GGException;
	
	/**
	 * removes a trail listener
	 * @param trailListener the trail listener to be removed
	 * @throws GGException on exception
	 */
	public void removeTrailListener(TrailListener trailListener)
		throws GGException;
	
	/**
	 * allow an event to be fired
	 * @param event trail event to fire
	 * @throws GGException on exception
	 */
	public void fireTrailEvent(TrailEvent event)
		throws GGException;
}
