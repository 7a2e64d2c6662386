package com.pelvofen.atg.messaging;

import com.pelvofen.atg.datasource.InvalidMsgIdException;
import com.pelvofen.atg.datasource.MsgId;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.GGException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around a received JMS message.
 */
public class Msg {
//CHECKSTYLE:OFF
	private static final Logger logger = LoggerFactory.getLogger(Msg.class);
	/**
	 * Both flags are read once at class load. Changing the log level later does not change what
	 * this class logs.
	 */
	private static final boolean debugEnabled = logger.isDebugEnabled();
	private static final boolean traceEnabled = logger.isTraceEnabled();
//CHECKSTYLE:ON

	/** Name of additional GG JMS property containing time (in milliseconds since epoch)
	 * the msg was read from the JMS broker. 
	 */
	private static final String PROP_GG_JMS_READ_TIMESTAMP = "GG_JMS_READ_TIMESTAMP";
	
	/** JMS Message queued for processing. */
	protected final Message msg;
	/** The internal time (in milliseconds since epoch) when the 
	 * original message was retrieved from JMS broker. */
	final long jmsReadTimestamp;
	/** Additional GG properties attached to the message */
	final Map<String, Object> customProps = new HashMap<String, Object>();

	/**
	 * Cache of message contents (used because text will be processed more than once).
	 */
	private final String txt;
	/**
	 * Message identifier that is used to delete record from buffer after ACK has occurred.
	 */
	private final Object id;

	/** The original JMS Message ID (only set if {@link #debugEnabled} is true). */
	private final String jmsMessageID;

	/**
	 * Create JMS message wrapper.
	 * 
	 * @param m JMS message
	 * @param msgId message sequence id creator
	 * @param timestamp the time (in milliseconds since epoch) when the 
	 * original message was retrieved from JMS broker
	 */
	public Msg(Message m, MsgId msgId, long timestamp) {
		jmsReadTimestamp = timestamp;
		// get text here (when message must be valid)
		String text = null;
		// Stored as a custom property so that getProperty("GG_JMS_READ_TIMESTAMP") returns the
		// read time as a string of milliseconds.
		customProps.put(PROP_GG_JMS_READ_TIMESTAMP, new Long(jmsReadTimestamp));
		try {
			// The cast requires a TextMessage; any other message type throws ClassCastException
			// here, which this catch does not handle, so no Msg is built.
			text = ((TextMessage) m).getText();
		} catch (JMSException e) {
			if (text == null) {
				logger.warn("Cannot get JMS message text from message: "
						+ e.getMessage() + " => Message: " + m, e);
			}
			throw new GGException("Cannot get contents of JMS Message. "
					+ e.getMessage(), e);
		}
		msg = m; // JMS message
		// A null text is stored as "", so getText() never returns null.
		txt = (text == null ? "" : text);
		id = msgId.getID();
		// The JMS message ID is only read when debug was enabled at class load. It can still be
		// null if reading it failed.
		jmsMessageID = (debugEnabled ? debugGetMsgId(m) : "[not retreived]");
		if (debugEnabled) {
			logger.debug("Construct Msg: id=\"" + id + "\" [Received: " + new Date(jmsReadTimestamp) + "]"
					+ " [JMS MessageID: " + jmsMessageID + "]:" + msg);
		}

		// The check runs after the debug log, so a null id is still logged before construction
		// fails. getID() relies on id being non-null.
		if (id == null) {
			throw new InvalidMsgIdException(
					"The message sequence ID was not set (msgId=null).  Check that that message ID creation factory is set appropropriately ("	+ PropertyOption.Prop.JMS_MESSAGE_ID + ")");
		}
	}

	/**
	 * Getting JMS Message ID - only used in debug mode.
	 * 
	 * @param msg JMS message
	 * @return JMS Message ID (null if msg.getJMSMessageID() throws JMSException)
	 */
	private static String debugGetMsgId(Message msg) {
		// A failure is logged and null is returned rather than thrown, so reading the ID for
		// debugging never stops construction.
		try {
			return msg.getJMSMessageID();
		} catch (JMSException e) {
			logger.warn("Cannot get JMS Message ID from message: "
					+ e.getMessage() + " => Message: " + msg, e);
		}
		return null;
	}

	@Override
	public String toString() {
		return ("Msg {id = " + getID() + ", msg = " + msg + "}");
	}

	/**
	 * Get the ID of the message (as created by the configured message ID factory).
	 * 
	 * @return id the message ID
	 */
	public String getID() {
		if (debugEnabled) {
			logger.debug("get message id, orig JMS MessageID='"
					+ jmsMessageID + "', custom ID='" + id + "'");
		}
		return id.toString();
	}
	
	/**
	 * Enumeration of known JMS Header types.
	 */
	public static enum JMSHeaderType {
		/** Get JMS Message ID String */
		JMSMessageID,
		/** Get JMS Message Correlation ID String */
		JMSCorrelationID,
		/** Get JMS message timestamp (in milliseconds since epoch) value as long String */
		JMSTimestamp,
		/** Get JMS message delivery mode value as int String */
		JMSDeliveryMode,
		/** Alias of {@link #JMSExpiration} */
        JMSExpires,
		/** Get JMS message expiration value as long String */
		JMSExpiration,
		/** Get JMS message priority value as int String */
		JMSPriority,
		/** Get JMS message type String */
		JMSType,
		/** Get JMS message ReplyTo String */
		JMSReplyTo;
		
		/**
		 * Get header value for this message.
		 * @param m JMS Message
		 * @return the header value as a String (may be null)
		 * @throws JMSException if the header cannot be read
		 */
		public String getValue(Message m) throws JMSException {
			if (traceEnabled) {
				logger.trace("getting JMS header : '" + this.toString() + "'");
			}
			try {
				// The constant names match the JMS header names, which lets getProperty map a
				// property name to a header with valueOf. JMSExpires and JMSExpiration share one
				// branch.
				switch(this) {
				case JMSMessageID:
	    			return m.getJMSMessageID();
				case JMSCorrelationID:
	    			return m.getJMSCorrelationID();
				case JMSTimestamp:
	    			// Numeric headers are returned as decimal strings, e.g. a priority of 4
	    			// becomes "4".
	    			return Long.toString(m.getJMSTimestamp());
				case JMSDeliveryMode:
	    			return Integer.toString(m.getJMSDeliveryMode());
				case JMSExpiration:
				case JMSExpires:
	    			return Long.toString(m.getJMSExpiration());
				case JMSPriority:
	    			return Integer.toString(m.getJMSPriority());
				case JMSType:
	    			return m.getJMSType();
				case JMSReplyTo:
	    			// A missing ReplyTo gives null, which makes getProperty go on to the property
	    			// lookup.
	    			return m.getJMSReplyTo() == null ? null : m.getJMSReplyTo().toString();
				// Reached only by a constant that has no case above.
				default:
					final String err = String.format("JMS Header type %s is undefined", this.toString());
					logger.warn(err + " => Message: " + m);
					throw new ConfigException(err);
				}
			} catch (JMSException e) {
				final String err = String.format("Unable to get JMS Header for type %s", this.toString());
			       logger.warn(err + " => Message: " + m);
			      throw e;
			}
		}
	}
	
	/**
	 * This method gets the required property from the message. Should there be
	 * no property associated with the message a null value will be returned.
	 * 
	 * @param name
	 *            The name of the property to be returned.
	 * @return The string representation of the properties value or a null value.
	 */
	public String getProperty(String name) {
		if (traceEnabled) {
			logger.trace("getting JMS property: '" + name + "', for msg='" + id + "'");
		}
		Object val = null;

		// Names starting with "GG" (case-sensitive) are looked up in the custom properties first,
		// e.g. "GG_JMS_READ_TIMESTAMP". A missing or null value there falls through to the JMS
		// message.
		boolean getGGProp = name.startsWith("GG");
		if (getGGProp) {
			val = customProps.get(name);
		}
		
		if (val == null) {
			try {
				// The name must be non-null and non-empty, since startsWith and charAt(0) are
				// called on it. Only names starting with 'J' are tried as JMS headers.
				if (name.charAt(0) == 'J') {
					try {
						// valueOf needs the exact constant name, so a name such as "JMSXGroupID"
						// throws IllegalArgumentException and falls through to the property lookup
						// below.
						JMSHeaderType ht = JMSHeaderType.valueOf(name);
						val = ht.getValue(msg);
						if (traceEnabled) {
							logger.trace("Got value through header, " + name + "='" + val + "'");
						}
					} catch (IllegalArgumentException iae) {
						if (traceEnabled) {
							logger.trace("Header value for '" + name + "' not defined, trying property. " + iae);
						}
					}
				}
				// A header whose value is null also falls through, so a JMS property with the same
				// name is tried next.
				if (val == null) {
					val = msg.getObjectProperty(name);
				}
			} catch (JMSException e) {
				// A JMSException is logged and null is returned instead of being thrown.
				logger.warn("Unable to retreive JMS property '" + name + "'.  " + e.getMessage(), e);
			}
		}
		
		// convert to string.  note null pointer safe.
		String sval = (val == null ? null : val.toString());
		if (debugEnabled) {
			logger.debug("Getting JMS property for msg='" + id + "', name='" + name + "', value='" + sval + "'");
		}
		return sval;
	}
	
	
	/**
	 * Get the text of the message.
	 * 
	 * @return message text
	 */
	public String getText() {
		return txt;
	}
}
