package com.pelvofen.atg.messaging.id;

import com.pelvofen.atg.datasource.MsgId;
import com.pelvofen.atg.util.ConfigException;

import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMqMsgId implements MsgId {

	private static final Logger logger = LoggerFactory.getLogger(ActiveMqMsgId.class);

	final Message message;

	public ActiveMqMsgId(Message message) {
		this.message = message;
	}

	/**
	 * ActiveMQ message ID looks like the following, with mixed precision numeric elements separated by
	 * non-numeric characters:
	 * <p>
	 *  <pre>
	 *  ID:b9573e56d6e7-1444748162463-9:1:1:1:1
	 *  ID:localhost-62633-1449780355832-0:1:2:0:2
	 *  </pre>
	 * <p>
	 * This transform parses out all the numeric elements as long integers, then formats them as
	 * zero-padded decimal numbers joined by '.', all with fixed precision.  This will prevent bad sorts,
	 * because the resulting "number" is ASCII, when the precision is fixed, for all components.
	 *
	 * @return formatted jmsMessageID
	 */
	@Override
	public Object getID() {

		if (logger.isTraceEnabled()) logger.trace("attempt to xform msgID for ActiveMQ");

		String msgId;
		try {
			msgId = message.getJMSMessageID();
			if (logger.isTraceEnabled()) logger.trace("got msgID: " + msgId);
		} catch (JMSException e) {
			logger.error("Unable to get JMSMessage ID from message: " + message, e);
			throw new ConfigException("Unable to get JMS MessageID from message.", e);
		}

		String res = null;
		String converted = msgId.replaceAll("[\\p{Alpha} ]", "");

		// Splitting on every non-digit leaves empty strings for each run of separators, which are
		// skipped below. "ID:localhost-62633-1449780355832-0:1:2:0:2" gives
		// "062633.1449780355832.000000.000001.000002.000000.0000000000000000002".
		String[] elems = msgId.split("[^0-9]");
		int last = elems.length - 1;

		for (int i = 0; i < elems.length; i++) {
			String element = elems[i];

			// the last element is padded to 19 digits, all others to 6 digits
			int fixed_width = (i == last) ? 19 : 6;
			int len = element.length();
			// A digit run longer than 19 digits or above Long.MAX_VALUE makes parseLong throw
			// NumberFormatException.
			if (len > 0) {
				// parse as long value, because AQ jms id similar to the following: localhost-62633-1449780355832-0:1:2:0:2
				long number = Long.parseLong(element);

				// if the new element is longer than the common length, use that number of digits for this element
				int width = Math.max(len, fixed_width);
				// Elements wider than their fixed width keep all their digits, so string order
				// matches numeric order only while widths agree.
				String formatted = String.format("%0" + width + "d", number);

				// append to res
				res = (res == null) ? formatted : res + '.' + formatted;
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("transform JMS message id:'" + msgId + "'  => '" + converted + "' => '" + res + "'");

		// Stays null when the ID contains no digits.
		return res;
	}

	@Override
	public String toString() {
		return String.valueOf(getID());
	}
}
