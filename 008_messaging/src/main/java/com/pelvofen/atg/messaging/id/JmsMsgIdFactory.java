package com.pelvofen.atg.messaging.id;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.MsgId;
import com.pelvofen.atg.datasource.MsgIdFactory;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.GGException;
import com.pelvofen.atg.util.Util;

import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsMsgIdFactory implements MsgIdFactory<Message> {

	private static final Logger logger = LoggerFactory.getLogger(JmsMsgIdFactory.class);

	private static final String MSG_UNABLE_TO_GET_HEADER_1s = "Unable to get JMS message header for type: %s";

	//==============================================================================================================
	// Properties
	//==============================================================================================================

	/**
	 * Default implementation uses a header key value, but an sub-class could override this behavior,
	 * with another implementation, if necessary.
	 */
	private MsgIdFactory<Message> factory = null;

	/**
	 * Message header ID type
	 */
	private HeaderType headerType;

	/**
	 * Enum class for specifying the JMS header used as message ID.
	 */
	public enum HeaderType {
		id("JMSMessageID"),
		cid("JMSCorrelationID"),
		tstamp("JMSTimeStamp");

		private final String desc;

		HeaderType(String description) {
			this.desc = description;
		}

		/**
		 * Returns the JMS header name, not the enum constant name. So logged and listed values
		 * show "JMSMessageID" and not "id".
		 */
		public final String toString() {
			return this.desc;
		}

		public String getID(Message message) {
			try {
				switch (this) {
					case id:
						return message.getJMSMessageID();

					case cid:
						return message.getJMSCorrelationID();

					case tstamp:
						// The timestamp header is a long in milliseconds, turned into its decimal
						// string so all types return a String.
						return Long.toString(message.getJMSTimestamp());
				}

				// warn on unexpected runTime behavior (the above switch statement should be exhaustive on the enums)
				String err = String.format(MSG_UNABLE_TO_GET_HEADER_1s, this.toString());
				logger.warn(err + " => Message: " + message);
				// A header that can't be read throws GGException below, not ConfigException, so
				// callers can tell the two cases apart.
				throw new ConfigException(err);

			} catch (JMSException e) {
				String err = String.format(MSG_UNABLE_TO_GET_HEADER_1s, this.toString());
				logger.warn(err + " => Message: " + message);
				throw new GGException(err, e);
			}
		}
	}

	//==============================================================================================================
	// Constructors
	//==============================================================================================================

	/**
	 * Default constructor using the "GG_ID" header key for the target JMS message header, when obtaining the
	 * message ID.
	 */
	public JmsMsgIdFactory() {
		logger.debug("creating msgID factory for basic JMS header values: " + getClass().getName());

		this.factory = new HeaderMsgIdFactory("GG_ID");
	}

	/**
	 * @param headerName to use for transaction ID value custom message headers
	 */
	public JmsMsgIdFactory(String headerName) {
		try {
			// Any lookup failure is rethrown as ConfigException listing every valid header name.
			// No default is applied.
			this.headerType = (HeaderType) PropertyOption.getOption(headerName, HeaderType.values());

		} catch (Exception e) {

			// log this failure
			logger.warn("Unable to determine what JMS message header field should be used to generate a message ID. Given: '" +
					headerName + "'; valid values: " + Convert.arrayToString(HeaderType.values()));

			// rethrow exception, this is always a fatal error
			throw new ConfigException("Unable to get JMS message header for type: '" + headerName + "'; " +
					"valid values: " + Convert.arrayToString(HeaderType.values()), e);
		}
	}

	//==============================================================================================================
	// Methods
	//==============================================================================================================

	@Override
	public com.pelvofen.atg.datasource.MsgId getNext(Message msg) {
		// no header type configured: delegate to the default header key factory
		if (headerType == null && factory != null) {
			return factory.getNext(msg);
		}
		// Each call wraps the message lazily. The header is read only when getID is called.
		return new JmsHeaderId(msg, headerType);
	}

	/**
	 * Configures and returns an appropriate instance of MsgIdFactory, given the provided configuration. This
	 * utility should only be called by implementations of the DsEventManager. For example,<br>
	 * <pre>
	 * public class CustomDsEventManager extends AbstractDsEventManager {<br>
	 *     protected MsgIdFactory<Message> msgIdFactory;<br><br>
	 *     &#64;Override<br>
	 *     public void init(DsConfiguration conf, DsMetaData meta) {<br>
	 *         super.init(conf, meta);<br>
	 *         msgIdFactory = JmsMsgIdFactory.getFactory(conf);<br>
	 *     }<br>
	 * }<br>
	 * </pre>
	 *
	 * @param config never <code>null</code>, otherwise you may not get the appropriate MsgIdFactory
	 * @return an appropriate msgIdFactory.
	 */
	public static MsgIdFactory<Message> getFactory(DsConfiguration config) {

		MsgIdFactory<Message> msgIdGenerator;

		PropertyOption.MsgIdType msgIdType = config.getMsgIdType();

		// header keys
		if (msgIdType == PropertyOption.MsgIdType.header) {
			// For the header type, the configured header key names the JMS property to read.
			msgIdGenerator = msgIdType.getFactory(config.getMsgIdHeaderKey());

			if (logger.isDebugEnabled())
				logger.debug("msgId using custom headers, '" + msgIdType + "', generated by: " + msgIdGenerator);
		}

		// custom factories (class name taken from the configured header key)
		else if (msgIdType == PropertyOption.MsgIdType.custom) {
			// For the custom type, the header key is a class name. A class not implementing
			// MsgIdFactory fails with ClassCastException here. Its type parameter is not checked
			// until getNext is used.
			msgIdGenerator = (MsgIdFactory<Message>) Util.newInstance(config.getMsgIdHeaderKey());
		}

		// all other generator types
		else {
			msgIdGenerator = msgIdType.getFactory();

			if (logger.isDebugEnabled())
				logger.debug("msgId using type='" + msgIdType + "', generated by: " + msgIdGenerator);
		}

		return msgIdGenerator;
	}

	public static class ActiveMqMsgIdFactory implements MsgIdFactory<Message> {

		public ActiveMqMsgIdFactory() {
			logger.debug("creating msgID factory for activemq: " + getClass().getName());
		}

		public ActiveMqMsgId getNext(Message message) {
			return new ActiveMqMsgId(message);
		}
	}

	public static class HeaderMsgIdFactory implements MsgIdFactory<Message> {

		private String header;

		/**
		 * Custom header key for obtaining a unique message id from the JMS message, for which a transaction ID
		 * must be generated.  Each MsgId retains the state of the header key at the time it was created.
		 *
		 * @param headerKey to use when getting unique message id.
		 */
		public HeaderMsgIdFactory(String headerKey) {
			this.header = headerKey;
			// Each HeaderMsgId copies the key into a final field. setHeader affects only IDs
			// created afterwards.
			logger.debug("creating msgID factory for custom headers, key=" + this.header + " => " + getClass().getName());
		}

		public HeaderMsgId getNext(Message message) {
			return new HeaderMsgId(this.header, message);
		}

		public void setHeader(String newHeader) {
			logger.info("Changing header-key used for message ID:  " +
					"old value: '" + this.header + "' / new value:  '" + newHeader + "'");
			this.header = newHeader;
		}

		@Override
		public String toString() {
			return super.toString() + " [header-key='" + this.header + "']";
		}
	}

	/**
	 * Specialized factory class that uses the well known GG header GG_ID as the request header key.
	 */
	public static class GGHeaderMsgIdFactory extends HeaderMsgIdFactory {

		public GGHeaderMsgIdFactory() {
			super("GG_ID");
			logger.debug("creating msgID factory for predefined GG header (GG_ID):" + getClass().getName());
		}
	}


	public static class TimeMsgIdFactory implements MsgIdFactory<Message> {

		public TimeMsgIdFactory() {
			logger.debug("creating msgID factory for time-based msg ID creation: " + getClass().getName());
		}

		public TimeMsgId getNext(Message message) {
			// The message is ignored. IDs come only from the shared counter.
			return new TimeMsgId();
		}
	}

	public static class ValueMsgIdFactory implements MsgIdFactory<Message> {

		public ValueMsgIdFactory() {
			logger.debug("creating msgID factory for no-op msg ID creation (always returns '0'): " + getClass().getName());
		}

		public MsgId getNext(Message message) {
			// Every message gets the same ID "0", so IDs from this factory never tell messages
			// apart.
			return new MsgId() {
				private final String val = "0";

				public Object getID() {
					return val;
				}
			};
		}
	}


	public static class WebSphereMqMsgIdFactory implements MsgIdFactory<Message> {

		public WebSphereMqMsgIdFactory() {
			logger.debug("creating msgID factory for msg ID creation: " + getClass().getName());
		}

		public WebSphereMqMsgId getNext(Message message) {
			logger.debug("getNext method of: " + this.getClass().getName());
			// A new ID object per message. Conversion happens in getID.
			return new WebSphereMqMsgId(message);
		}
	}

}
