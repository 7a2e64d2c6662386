package com.pelvofen.atg.messaging;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to track messages and manage acknowledgement of message receipt.
 * <p>
 * The purpose of this class is in the case where the VAM starts
 * a new transaction, receives a number of messages, and ends the transaction
 * the ACK manager can handle the JMS layer actions associated with the
 * declaration of acceptance.
 * </p>
 * <p>
 * The configured instance of the ack manager dictates how messages are
 * acknowledged (declared as processed, received, etc): the appropriate
 * initialization is setup by {@link #beginTx()}, the message is acknowledged
 * by {@link #endTx()}, and a rollback is handled by {@link #rollbackTx()}.
 * </p>
 */
public abstract class MsgAckManager {
//CHECKSTYLE:OFF
	private static final Logger logger = LoggerFactory.getLogger(MsgAckManager.class);
	/**
	 * Read once at class load, so later log level changes are not seen.
	 */
	private static final boolean debugEnabled = logger.isDebugEnabled();
//CHECKSTYLE:ON

	/**
	 * The destination for messages to be consumed.
	 */
	private Destination dest;
	/**
	 * Flag to indicate transaction is active (when true) to hold off on
	 * acknowledging messages until transaction is committed.
	 */
	private boolean inCurrentTx = false;

	/** Data source that uses this ack manager. */
	private JMSDataSource ds;

	/**
	 * Keep reference to current message in case message is not needed by publisher.
	 */
	private Message currentMsg = null;
	
	/**
	 * Constant string for throwing "unable to create message consumer" exception.  Parameter
	 * values can be used in the message.
	 * <ul><li>EXCEPTION: (1$) Destination</li>
	 * <li>EXCEPTION: (2$) Exception message</li>
	 * </ul>
	 */
	protected static final String MSG_UNABLE_TO_CREATE_MESSAGE_CONSUMER_1s_2s =
			"Unable to create JMS message consumer for destination: '%s'. Reason: %s";
	
	/**
	 * Create an ack manager with no setup.
	 */
	protected MsgAckManager() {
	}

	/**
	 * Set the destination for messages to be consumed.
	 * 
	 * @param d
	 *            The message destination.
	 */
	public final void setDestination(Destination d) {
		logger.debug("set destination:" + d);
		dest = d;
	}	
	/**
	 * Get the destination for messages to be consumed.
	 * 
	 * @return The message destination.
	 */
	public final Destination getDestination() {
		logger.trace("get destination:" + dest);
		return dest;
	}
	
	/**
	 * Setup the data source references for the ack manager.
	 * @param ds data source
	 * @param txMgr transaction manager (not used here)
	 */
	protected void setDataSource(JMSDataSource ds, Object txMgr) {
		// txMgr is ignored here. Subclasses may override this method to use it.
		this.ds = ds;
	}
	
	/**
	 * Get the data source references for the ack manager.
	 * @return ds data source
	 */
	protected final JMSDataSource getDataSource() {
		return this.ds;
	}
	
	/**
	 * Set the reference to the current JMS message being processed.
	 * @param m message
	 */
	public synchronized void setCurrentMsg(Message m) {
		// Synchronized so the set and get of the current message, possibly from different threads,
		// see the same reference.
		this.currentMsg = m;
	}

	/**
	 * Get the reference to the current JMS message being processed.
	 * 
	 * @return currentMsg message
	 */
	public synchronized Message getCurrentMsg() {
		return this.currentMsg;
	}
	
	/**
	 * Determine if the current session is participating in an active transaction.
	 * This indicates if messages can be acknowledged immediately, or in which to hold
	 * off on acknowledging messages until transaction is committed.
	 *  
	 * @return true if in the middle of a transaction
	 */
	public final boolean isInCurrentTx() {
		return this.inCurrentTx;
	}
	
	/**
	 * Set the flag to indicate the current session is active within a transaction,
	 * or to indicate the active transaction is committing/rolling back/etc.
	 *  
	 * @param b flag value
	 */
	public final void setInCurrentTx(boolean b) {
		this.inCurrentTx = b;
		// Only setting the flag to true is logged, only when debug was enabled at class load, and
		// the message is logged at trace level.
		if (debugEnabled && b) {
			logger.trace("setting flag: in transaction = true");
		}
	}
	
	/**
	 * Begin a new transaction (start reading messages).
	 */
	public abstract void beginTx();

	/**
	 * End the current transaction (and commit).
	 */
	public abstract void endTx();

	/**
	 * Roll back the current transaction.
	 */
	public abstract void rollbackTx();

	/**
	 * Get the current status of the transaction manager.
	 * This is mostly useful for debugging and trace output.
	 * @return status message
	 */
	public abstract String getStatus();

	/**
	 * Create the message consumer as part of the special
	 * setup needed for this client ack session.  Subclasses
	 * are responsible for setting up any ack mode specific
	 * requirements.
	 * @return the JMS MessageConsumer that is to be used 
	 * in receiving messages on a destination
	 */
	public abstract MessageConsumer createMessageConsumer();

	/**
	 * Release what this ack manager opened itself (called when the data source closes).
	 */
	public void close() {
	}

}
