package com.pelvofen.atg.messaging.id;

import com.pelvofen.atg.datasource.MsgId;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A time-based message ID generator.  Will provide unique message IDs, starting from a base value
 * taken from System.nanoTime when the class is loaded.
 */
public class TimeMsgId implements MsgId {

	private static final Logger logger = LoggerFactory.getLogger(TimeMsgId.class);

	/**
	 * Stores the ID value, shared by all instances; upon read operations the ID is atomically incremented
	 * and returned.
	 */
	private static final AtomicLong nextID = new AtomicLong(System.nanoTime());

	//==============================================================================================================
	// Methods
	//==============================================================================================================

	/**
	 * Atomically increments the shared ID value and returns it, for thread safety and uniqueness.
	 *
	 * @return next ID value as a long
	 */
	@Override
	public Object getID() {
		// Every call, including toString, takes a new value, so one instance never returns the
		// same ID twice.
		return new Long(nextID.incrementAndGet());
	}

	@Override
	public String toString() {
		return this.getID().toString();
	}
}
