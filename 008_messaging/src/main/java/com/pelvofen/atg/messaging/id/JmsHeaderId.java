/*
 * Reads the message ID lazily from one standard JMS header: each getID call delegates to the
 * configured HeaderType, which returns the message ID, correlation ID, or timestamp as decimal
 * text.
 */
package com.pelvofen.atg.messaging.id;

import com.pelvofen.atg.datasource.MsgId;

import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsHeaderId implements MsgId {

	private static final Logger logger = LoggerFactory.getLogger(JmsHeaderId.class);

	final Message message;
	final JmsMsgIdFactory.HeaderType headerType;

	public JmsHeaderId(Message message, JmsMsgIdFactory.HeaderType type) {
		this.message = message;
		this.headerType = type;
	}

	/**
	 * Message header value from the JMS message.
	 *
	 * @return header value for configured header type.
	 */
	@Override
	public Object getID() {
		if (logger.isDebugEnabled()) logger.debug("attempt to get msg headers for msgID, headerType=" + this.headerType);

		// Failures propagate unchanged as ConfigException or GGException thrown by
		// HeaderType.getID.
		String id = headerType.getID(message);

		return id;
	}

	@Override
	public String toString() {
		// String.valueOf turns a null header value into "null" instead of throwing.
		return String.valueOf(this.getID());
	}
}
