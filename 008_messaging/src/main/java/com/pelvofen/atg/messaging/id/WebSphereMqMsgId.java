package com.pelvofen.atg.messaging.id;

import com.pelvofen.atg.datasource.MsgId;
import com.pelvofen.atg.util.ConfigException;

import java.math.BigInteger;
import java.text.DecimalFormat;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSphereMqMsgId and WebSphereMqMsgIdFactory can be used to generate message IDs for WebSphere MQ JMS queueing
 * message adapters.  This implementation converts the JMSMessageID AMQ specific header, a hex string, and converts
 * into a comparison friendly message ID string.
 *
 * @see com.pelvofen.atg.datasource.DsMsg
 */
public class WebSphereMqMsgId implements MsgId {

	private static final Logger logger = LoggerFactory.getLogger(WebSphereMqMsgId.class);

	/**
	 * Captured once when the class loads. Later log level changes do not affect this class.
	 */
	private static final boolean isDebugEnabled = logger.isDebugEnabled();
	private static final boolean isTraceEnabled = logger.isTraceEnabled();

	/** WebSphere MQ message */
	final Message message;

	/**
	 * Twenty digits fit the largest unsigned 64-bit value, 18446744073709551615. Zero padding
	 * keeps string order equal to numeric order.
	 */
	static final DecimalFormat df = new DecimalFormat("00000000000000000000");

	/**
	 * @param message JMS message used to obtain JMS message headers for the purposes of generating a unique message ID.
	 */
	public WebSphereMqMsgId(Message message) {
		this.message = message;
		if (isTraceEnabled) logger.trace("new instance of: " + this.getClass().getName());
	}

	/**
	 * Convert from a WebSphere MQ message ID: the trailing 16 hex characters are parsed as a number and
	 * formatted as 20 digits with leading zeros, then followed by '-' and the hex-decoded queue manager
	 * part (spaces replaced by '_').  IDs not in the standard MQ format are returned unchanged.
	 *
	 * @param messageID the wsmq type message id
	 * @return the converted message id string
	 */
	protected String convertMessageID(String messageID) throws ConfigException {
		if (isTraceEnabled)
			logger.trace("Convert potential MQ format MSGID:  '" + messageID + "', length=" + messageID.length());

		String converted;

		try {

			// standard MQ format: "ID:" followed by 48 hex characters
			if ((messageID.startsWith("ID:") && messageID.length() == 51)) {

				if (isTraceEnabled) logger.trace("Converting MQ standard MSGID");
				// Characters 35 to 50, the last 16 hex digits. BigInteger with radix 16 is never
				// negative, so values above Long.MAX_VALUE still format correctly.
				String tsString = messageID.substring(messageID.length() - 16);
				// Characters 3 to 34, 32 hex digits, decode to 16 bytes.
				String nameString = messageID.substring(3, 35);
				BigInteger bi = new BigInteger(tsString, 16);
				byte[] charBytes = Hex.decodeHex(nameString.toCharArray());
				// Bytes are turned into characters with the platform default charset.
				String newNameString = new String(charBytes).replace(' ', '_');
				// The number comes first, so IDs sharing a name sort by this value.
				synchronized (df) {
					converted = df.format(bi) + "-" + newNameString;
				}
				if (isTraceEnabled) logger.trace("Converted MQ MSGID = " + converted);
			} else {
				converted = messageID;
			}

		} catch (DecoderException de) {
			logger.error("Unable to convert JMSMessage ID " + messageID + ": " + de.getLocalizedMessage(), de);
			throw new ConfigException("Unable to convert JMSMessage ID " + messageID + ": "
					+ de.getLocalizedMessage(), de);

		} catch (Exception e) {
			logger.error("Unexpected exception in converting JMSMessage ID " + messageID + ": " + e.getLocalizedMessage(), e);
			throw new ConfigException("Unexpected exception in converting JMSMessage ID " + messageID + ": " +
					e.getLocalizedMessage(), e);
		}

		if (isDebugEnabled)
			logger.debug("Converted messageID: '" + converted + "', length=" + converted.length());

		return converted;
	}

	@Override
	public Object getID() {

		if (isTraceEnabled) logger.trace("attempt to transform JMS msgID for WMQ");

		try {
			String messageID = this.message.getJMSMessageID();
			Object id = convertMessageID(messageID);
			return id;

		} catch (JMSException e) {
			logger.error("Unable to get JMSMessage ID from message. " + e.getLocalizedMessage() + " => Message: " + this.message, e);
			throw new ConfigException("Unable to get JMS MessageID from message. " + e.getLocalizedMessage(), e);

		} catch (ConfigException ce) {
			logger.error("Unable to convert JMSMessage ID (WebSphere MQ format):" + ce.getLocalizedMessage() + " => Message: " + this.message, ce);
			// The ConfigException from conversion is wrapped again, so the cause chain holds two
			// ConfigExceptions.
			throw new ConfigException("Unable to convert JMSMessageID (WebSphere MQ format): " + ce.getLocalizedMessage(), ce);
		}
	}

	/**
	 * @return message id: {@link #getID()} string value
	 */
	@Override
	public String toString() {
		return this.getID().toString();
	}

	/**
	 * Stand-alone conversion check. With no arguments it converts the built-in samples, otherwise
	 * each argument.
	 */
	public static void main(String[] args) {
		//        MQMD.PutApplName :  LOCALQM
		//        MQMD.PutDate:  20120412
		//        MQMD.PutTime:  13370800
		//        JMS_Sun_JMSTimestamp:  1334252280797
		//        MQMD.MsgId:  414d51204c4f43414c514d2020202020 7af52c4c20003200
		//        Time:  Apr 12, 2012 1:38:00 PM
		String mqID1le = "ID:414d51204c4f43414c514d20202020207af52c4c200032c6";
		//        MQMD.PutApplName :  LOCALQM
		//        MQMD.PutDate:  20120412
		//        MQMD.PutTime:  13382700
		//        JMS_Sun_JMSTimestamp:  1334253061553
		//        MQMD.MsgId:  414d51204c4f43414c514d2020202020 c6364559c0004700
		//        Time:  Apr 12, 2012 1:51:01 PM
		String mqID2le = "ID:414d51204c4f43414c514d2020202020c6364559c00047c9";
		//        MQMD.PutApplName :  LOCALQM
		//        MQMD.PutDate:  20120217
		//        MQMD.PutTime:  12351530
		//        JMS_Sun_JMSTimestamp:  1329472515485
		//        MQMD.MsgId:  414d51204c4f43414c514d2020202020 c636708978fcd041
		//        Time:  Feb 17, 2012 12:35:15 PM
		String mqID1be = "ID:414d51204c4f43414c514d2020202020c636708978fcd041";
		//        MQMD.PutApplName :  LOCALQM
		//        MQMD.PutDate:  20120217
		//        MQMD.PutTime:  12351540
		//        JMS_Sun_JMSTimestamp:  1329472525025
		//        MQMD.MsgId:  414d51204c4f43414c514d2020202020 c63670e888f2120b
		//        Time:  Feb 17, 2012 12:35:25 PM
		String mqID2be = "ID:414d51204c4f43414c514d2020202020c63670e888f2120b";

		String[] toConvert = {mqID1le, mqID2le, mqID1be, mqID2be};

		System.out.println("Testing MQ conversion");

		// A null message is enough because convertMessageID never touches the message.
		WebSphereMqMsgId wsmqid = new WebSphereMqMsgId(null);
		if (args.length == 0) {
			for (int i = 0; i < toConvert.length; i++) {
				try {
					System.out.println("Converting: " + toConvert[i]);
					String conv = wsmqid.convertMessageID(toConvert[i]);
					System.out.println("Converted to: " + conv);
				} catch (Exception e) {
					System.err.println("Error in conversion: " + e);
				}
			}

		} else {
			for (int i = 0; i < args.length; i++) {
				try {
					System.out.println("Converting: " + args[i]);
					String conv = wsmqid.convertMessageID(args[i]);
					System.out.println("Converted to: " + conv);
					// Assumes the standard 51-character format. Shorter input throws, and the
					// catch below prints the error.
					System.out.println("Timestamp Only: " + args[i].substring(35) + "=" + conv.substring(0, 20));
				} catch (Exception e) {
					System.err.println("Error in conversion: " + e);
				}
			}
		}
	}
}
