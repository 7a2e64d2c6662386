package com.pelvofen.atg.trail;

import java.util.EventObject;

/**
 * An event a TrailEventProducer fires to its TrailListeners.
 */
public class TrailEvent extends EventObject
{
	public TrailEvent(Object source)
	{
		super(source);
	}
}
