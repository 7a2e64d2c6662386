/*
 * Formats JMS messages as indented text on a PrintWriter, which is standard output by default.
 * printMessage prints a one-line notice in non-verbose mode. In verbose mode it picks the body
 * printer by message type, then prints the properties and the header. Every method returns the
 * printer, so calls can be chained. Only printMessage flushes, so output from the other methods
 * can stay buffered until it runs.
 */
package com.pelvofen.atg.messaging.util;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Print JMS messages
 */
public class MsgPrinter {
	private final static Logger       logger = LoggerFactory.getLogger(MsgPrinter.class);

	protected static final String EOL = System.getProperty("line.separator");

	private final PrintWriter out;

	public MsgPrinter() {
		// Wraps System.out without auto-flush, so text reaches the console when printMessage
		// flushes.
		this(new PrintWriter(System.out));
	}
	
	public MsgPrinter(PrintWriter out) { this.out = out; }
	  
	/**
	 * Builds the whole header block in one buffer and writes it with a single println; a header
	 * that is not set, such as a missing correlation ID, appends as "null".
	 */
	public MsgPrinter printHeader(Message msg) throws JMSException {
		StringBuilder buffer = new StringBuilder(200);

		buffer.append("  Header: { ");
		buffer.append("    JMSMessageID: ").append(msg.getJMSMessageID()).append(EOL);
		buffer.append("    JMSTimestamp: ").append(msg.getJMSTimestamp())
				.append(EOL);
		buffer.append("    JMSCorrelationID: ")
				.append(msg.getJMSCorrelationID()).append(EOL);
		buffer.append("    JMSDeliveryMode: ")
				.append(msg.getJMSDeliveryMode()).append(EOL);
		buffer.append("    JMSExpiration: ").append(msg.getJMSExpiration())
				.append(EOL);
		buffer.append("    JMSPriority: ").append(msg.getJMSPriority())
				.append(EOL);
		buffer.append("    JMSRedelivered: ").append(msg.getJMSRedelivered())
				.append(EOL);
		buffer.append("    JMSReplyTo: ").append(msg.getJMSReplyTo())
				.append(EOL);
		buffer.append("    JMSType: ").append(msg.getJMSType()).append(EOL);
		buffer.append("  }");

		out.println(buffer);
		return this;
	}

	public MsgPrinter printProperties(Message msg) throws JMSException {
		StringBuilder buffer = new StringBuilder(200);
		buffer.append("  Properties : { ");

		// Walks each property name the message reports and reads it with getObjectProperty, so any
		// property type is printed through its string form.
		for (Enumeration pe = msg.getPropertyNames(); pe.hasMoreElements(); ) {
			String key = pe.nextElement().toString();
			Object val = msg.getObjectProperty(key);
			buffer.append("    ").append(key).append(": ").append(val);
		}
		buffer.append("  }");
		out.println(buffer);
		return this;
	}

	public MsgPrinter printMapMessage(MapMessage msg, int i, boolean verbose)
			throws JMSException {
		out.println("Map message [" + i + "] => " + "JMSType=" + msg.getJMSType()
				+ ") " + msg.toString() + ", " + "JMSMessageID=" + msg.getJMSMessageID());

		out.println("  Message content: { ");
		for (Enumeration me = msg.getMapNames(); me.hasMoreElements(); ) {
			String key = me.nextElement().toString();
			// Each map value is read with getObject; byte arrays are listed element by element and
			// other entries are shown in their string form.
			Object obj = msg.getObject(key);
			String val = (obj instanceof byte[]) ? Arrays.toString((byte[]) obj) : String.valueOf(obj);
			out.println("    " + key + ": " + val);
		}
		out.println("  }");
		return this;
	}
	
	/**
	 * In verbose mode the body follows in brackets: for i=3 and text hi this prints Text message
	 * [3] => [hi]; otherwise it prints just Text message [3].
	 */
	public MsgPrinter printTextMessage(TextMessage msg, int i, boolean verbose)
			throws JMSException {
		out.println("Text message [" + i
				+ (!verbose ? "]" : ("] => [" + msg.getText()))
				+ "]");
		return this;
	}

	public MsgPrinter printMessage(Message msg, int i, boolean verbose)
			throws JMSException {
		if (!verbose) {
			out.println("Received message [" + i + "]");
		}
		else {
			// Text and map messages get their own body format; any other type is printed by class
			// name and toString.
			if (msg instanceof TextMessage)
				printTextMessage((TextMessage) msg, i, verbose);
			else if (msg instanceof MapMessage)
				printMapMessage((MapMessage) msg, i, verbose);
			else
				out.println("Message (" + msg.getClass().getName() + ") [" + i + "] => " + msg);
			
			// Properties and then the header follow the body, so one message reads top to bottom
			// as body, properties, header.
			printProperties(msg);
			printHeader(msg);
		}
		
		// Flushes in both modes, pushing out whatever the helper methods buffered.
		out.flush();  		
		return this;
	}
}
