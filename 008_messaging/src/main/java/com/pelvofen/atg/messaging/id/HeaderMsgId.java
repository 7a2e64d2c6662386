package com.pelvofen.atg.messaging.id;

import com.pelvofen.atg.datasource.MsgId;
import com.pelvofen.atg.util.ConfigException;

import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderMsgId implements MsgId {

	private static final Logger logger = LoggerFactory.getLogger(HeaderMsgId.class);
	private final static String errMsg = "Unable to get JMS Message header '%s', from message: %s => message content: %s";


	private final String header;
	private final Message message;

	/**
	 * Uses the default "GG_ID" header key for the target header key.
	 *
	 * @param message never <code>null</code>
	 */
	public HeaderMsgId(Message message) {
		// The header name is read on each getID call, not here.
		this("GG_ID", message);
	}

	/**
	 * @param headerKey string header key to retrieve from the JMS message
	 * @param message   message, never <code>null</code>
	 */
	public HeaderMsgId(String headerKey, Message message) {
		this.header = headerKey;
		this.message = message;
	}

	/**
	 * Attempts to obtain the message ID from the configured message header property.
	 *
	 * @return message ID value, or null if the specified header does not exist.
	 * @throws ConfigException if there are problems obtaining the identifier from the message header.
	 */
	@Override
	public Object getID() {
		try {
			// Per JMS, a missing property yields null rather than an exception, so getID returns
			// null for an absent header.
			Object id = message.getObjectProperty(header);
			return id;

		} catch (JMSException e) {
			String err = String.format(errMsg, header, e.getMessage(), message.toString());
			logger.error(err, e);
			throw new ConfigException(err, e);
		}
	}

	@Override
	public String toString() {
		// Each call reads the property again.
		return String.valueOf(this.getID());
	}
}
