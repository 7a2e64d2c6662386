package com.pelvofen.atg.trail;

/**
 * consumer of events fired by a Trail
 */
public interface TrailEventConsumer
{
	/**
	 * returns the trail listener for the consumer
	 * @return the trail listener for the consumer or null
	 * if the consumer is the listener
	 */
	public TrailListener getTrailListener();
}
