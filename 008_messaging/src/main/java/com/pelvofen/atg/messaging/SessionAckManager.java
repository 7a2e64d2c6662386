package com.pelvofen.atg.messaging;

import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.util.GGException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide message acknowledgement support for a non-transacted JMS session.
 * The session is created with one of the acknowledge modes of
 * {@link PropertyOption.MsgSessionMode}.
 * <p>
 * {@link #beginTx()} creates the message consumer if needed, {@link #endTx()}
 * acknowledges the current message, and {@link #rollbackTx()} recovers the
 * session so unacknowledged messages are redelivered.
 */
public class SessionAckManager extends MsgAckManager {
//CHECKSTYLE:OFF
	private static final Logger logger = LoggerFactory.getLogger(SessionAckManager.class);
	/**
	 * Both flags are read once at class load.
	 */
	private static final boolean debugEnabled = logger.isDebugEnabled();
	private static final boolean traceEnabled = logger.isTraceEnabled();
//CHECKSTYLE:ON

	/**
	 * Select the appropriate acknowledgement mode (used when creating the session
	 * of this ack manager).
	 */
	protected PropertyOption.MsgSessionMode ackModeE;

	/**
	 * Message acknowledgement mode (synonym of {@link #ackModeE}).
	 */
	protected int ackMode;
	
	/**
	 * Handle to main session (used in rollback).
	 */
	protected Session session = null;
	/**
	 * Connection created from the connection factory.
	 */
	protected Connection con = null;
	
	/**
	 * Provided by the data source: connection factory used to generate this connection
	 */
	protected ConnectionFactory cf = null;
	
	/**
	 * Create a session ack manager.
	 * 
	 * @param mode The session acknowledgement mode to use:<ul>
	 *  <li><code>Session.AUTO_ACKNOWLEDGE</code>  = 1 - automatically acknowledges a client's receipt of a message</li>
	 *  <li><code>Session.CLIENT_ACKNOWLEDGE</code> = 2 - lets the client to acknowledge the receipt of messages processed</li>
	 *  <li><code>Session.DUPS_OK_ACKNOWLEDGE</code> = 3 - lazy acknowledge; occasional duplicated messages OK</li></ul>
	 */
	public SessionAckManager(int mode) {
		// ackMode is taken from the enum's value, so the two fields agree.
		this.ackModeE = PropertyOption.MsgSessionMode.getOption(mode);
		this.ackMode = ackModeE.getValue();
		logger.debug("Created session ack mgr(arg=" + mode + ") mode="+ackMode+" ("+ackModeE+")");
	}
	
	/**
	 * Create a session ack manager using client acknowledge mode.
	 */
	protected SessionAckManager() {
		// The default constructor selects client acknowledge mode.
		this(PropertyOption.MsgSessionMode.client.getValue());
	}
	
	
	/**
	 * Set the acknowledgement mode.
	 * <i>(similar to {@link #setAckMode(String)})</i>
	 * @param m The
	 *          <code>Session</code> acknowledgement mode to track messages
	 *          received.
	 */
	public void setAckMode(int m) {
		// Unlike the String overload, the raw int is kept as ackMode instead of being taken back
		// from the enum.
		this.ackMode = m;
		this.ackModeE = PropertyOption.MsgSessionMode.getOption(m);
		logger.debug("Set (int="+m+") session ack mode="+ackMode+" ("+ackModeE+")");
	}

	/**
	 * This method gets the property value and converts to an acknowledgement setting. 
	 * <i>(similar to {@link #setAckMode(int)})</i>
	 * 
	 * @param m the ack mode
	 */
	public void setAckMode(String m) {
		this.ackModeE = PropertyOption.MsgSessionMode.getOption(m);
		this.ackMode = ackModeE.getValue();
		logger.debug("Set (str="+m+") session ack mode="+ackMode+" ("+ackModeE+")");
	}

	
	/**
	 * Begin a new transaction: create the message consumer if the data source
	 * does not have one yet.
	 * 
	 * @see com.pelvofen.atg.messaging.MsgAckManager#beginTx()
	 */
	@Override
	public void beginTx() {
		if (debugEnabled) {
			logger.debug("======beginning new Tx (non-transacted session), ack msgs ["+ackModeE+"]...========");
		}

		// initialize consumer (in case not already there)
		if (this.getDataSource().getMessageConsumer() == null) {
			if (traceEnabled) {
				logger.trace("attempt to initialize message consumer from TransAckManager");
			}
			MessageConsumer mc = createMessageConsumer();
			this.getDataSource().setMessageConsumer(mc);
		}
	}

	/**
	 * Acknowledge the current message (if any).
	 */
	@Override
	public void endTx() {
		Message m = getCurrentMsg();
		if (debugEnabled) {
			logger.debug("======committing Tx (non-transacted session), ack msgs ["+ackModeE+"], msg=" + (m == null ? "null" : m.hashCode()));
		}

		// nothing to acknowledge
		if (getCurrentMsg() == null) {
			return;
		}
		try {
			if (traceEnabled) {
				logger.trace("acknowledge message (JMSMessageID=" + m.getJMSMessageID() + ", JMSCorrelationID="+ m.getJMSCorrelationID() +")");
			}
			// In CLIENT_ACKNOWLEDGE mode this acknowledges every message consumed so far on the
			// session, not just this one. In AUTO_ACKNOWLEDGE and DUPS_OK_ACKNOWLEDGE modes the
			// call has no effect.
			m.acknowledge();
		} catch (JMSException ex) {
			String msg = "Unable to acknowledge JMS message: " + ex;
			logger.warn(msg);
			// Logged at warn without the stack trace; the cause is kept in the GGException.
			throw new GGException(msg, ex);
		}
	}


	/**
	 * Rollback ends the current transaction by recovering the session, so
	 * unacknowledged messages are delivered again.
	 * 
	 * @see com.pelvofen.atg.messaging.MsgAckManager#rollbackTx()
	 */
	@Override
	public void rollbackTx() {
		if (debugEnabled) {
			logger.debug("======rolling back Tx (non-transacted session), ack msgs ["+ackModeE+"]...========");
		}
		
		try {
			// session is only set by createMessageConsumer; before that there is nothing to
			// recover. Recover failures are logged only in debug mode and otherwise ignored.
			if (session != null) {
				session.recover();
			}
		} catch (JMSException e) {
			if (debugEnabled) {
				logger.debug("Unable to recover JMS session (ignoring): session" + session + " / exception: " + e);
			}
		}
	}

	/**
	 * Get component state (for debug only).
	 * 
	 * @see com.pelvofen.atg.messaging.MsgAckManager#getStatus()
	 */
	@Override
	public String getStatus() {
		// Reports only the transaction flag.
		String ret = "in tx? " + isInCurrentTx();
		return ret;
	}

	
	/**
	 * Create a connection, a non-transacted session and a message consumer on
	 * the destination, and start the connection.
	 * 
	 * @return a message consumer that is ready to receive
	 */
	@Override
	public MessageConsumer createMessageConsumer() {
		Destination dest = getDestination();
		if (debugEnabled) {
			logger.debug("attempt create MessageConsumer: destination='" + dest +"'");
		}
		
		// create resource connect to receive messages
		Connection opened = null;
		try {
			// The factory is fetched again on each call, and the connection, session and consumer
			// fields are replaced each time.
			this.cf = getDataSource().getConnectionFactory();

			this.con = cf.createConnection();
			opened = this.con;
			
			/* note: non-transacted (false), or a value of
			 * javax.jms.Session.CLIENT_ACKNOWLEDGE or a value of
			 * javax.jms.Session.AUTO_ACKNOWLEDGE.
			 */
			this.session = con.createSession(false, ackMode);

			if (debugEnabled) {
				boolean isTx = session.getTransacted();
				int ack = session.getAcknowledgeMode();
				PropertyOption.MsgSessionMode m = PropertyOption.MsgSessionMode.getOption(ack);
				logger.debug("from connection (" + con + "), got non-transacted session (SessionMgr) (transacted="+isTx+", ackMode="+ ack +" ["+m+"]): " + session);
			}

			// The destination must have been set with setDestination before this call.
			this.messageConsumer = session.createConsumer(getDestination());
			if (debugEnabled) {
				logger.debug("created MessageConsumer (destination: " + dest + "):" + messageConsumer);
			}
			
			// The connection delivers messages only after start(), so starting it last means
			// nothing arrives before the consumer exists.
			this.con.start(); // start delivery of messages
			if (debugEnabled) {
				logger.debug("started connection delivery of messages: " + con);
			}
		} catch (Exception ex) {
			// Any exception, runtime ones included, is logged and wrapped with the destination in
			// the text.
			String msg = String.format(MSG_UNABLE_TO_CREATE_MESSAGE_CONSUMER_1s_2s, dest, ex.getLocalizedMessage());
			logger.warn(msg, ex);
			if (opened != null) {
				try {
					opened.close();
				} catch (JMSException e) {
					logger.warn("Unable to close JMS connection: " + e);
				}
			}
			throw new GGException(msg, ex);
		}
		return messageConsumer;
	}

	/**
	 * Close the connection opened by {@link #createMessageConsumer()}.
	 */
	@Override
	public void close() {
		try {
			if (con != null) {
				con.close();
			}
		} catch (JMSException e) {
			logger.warn("Unable to close JMS connection: " + e);
		}
	}

	/** Message consumer created by {@link #createMessageConsumer()}. */
	protected MessageConsumer messageConsumer = null;

}
