package com.pelvofen.atg.messaging;

import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.GGException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper layer to enable deferred processing of messages.  This class is used to hold
 * messages that are consumed, without acknowledging any one message at a time.  Use the {@link #put(Msg)}
 * method to add messages onto the buffer, to deliver them using {@link #getText()}, and to
 * acknowledge the delivered messages using {@link #acknowledge() }.
 * <p>
 * Note that the acknowledge method is synchronized, and the {@link #put(Msg)}
 * method uses an internal thread-safe queue object.  The {@link #getText()}
 * methods also use the thread-safe queue.  Counters are kept in atomic objects.
 * </p>
 */
public class MsgBuffer {
//CHECKSTYLE:OFF
	private static final Logger logger = LoggerFactory.getLogger(MsgBuffer.class);
	private static final boolean isDebugEnabled = logger.isDebugEnabled();
//CHECKSTYLE:ON

	/** Max length of message summary output */
	final int msgSummaryMax = Integer.getInteger(
			"com.pelvofen.atg.jms.messageSummaryLength", 200);
	
	/** Total received JMS messages */
	private final AtomicLong totalMsgsReceived = new AtomicLong(0);
	/** Total delivered JMS messages */
	private final AtomicLong totalMsgsDelivered = new AtomicLong(0);
	/** Total JMS acknowledge calls */
	private final AtomicLong totalAcksRequested = new AtomicLong(0);
	/** Total delivered JMS messages acknowledgements */
	private final AtomicLong totalAcks = new AtomicLong(0);
	/** Number of 'getText' calls that returned no message (counted in debug mode only) */
	private final AtomicLong totalGetTextCalls = new AtomicLong(0);

	/**
	 * Buffer for incoming JMS messages waiting for TAM(VAM) to complete.  JMS
	 * messages that have not yet been delivered (removed) cannot yet be
	 * acknowledged (not safe to recover).
	 */
	private final LinkedBlockingQueue<Msg> receiveBuf;
	/** Current number of messages waiting on receiveBuf */
	private final AtomicInteger receiveBuf_count = new AtomicInteger(0);
	/** Current number of messages delivered using {@link #getText()}, but not yet ack'd */
	private final AtomicInteger pendingAck_count = new AtomicInteger(0);

	
	/**
	 * Create a mechanism to defer acknowledging messages until after an actual
	 * successful completion of message processing (TX completed).
	 * @param depth number of messages to buffer
	 */
	public MsgBuffer(int depth) {
		// depth is the queue capacity: put() blocks once depth messages are waiting.
		// LinkedBlockingQueue rejects a depth of 0 or less with IllegalArgumentException.
		receiveBuf = new LinkedBlockingQueue<Msg>(depth);
	}

	/**
	 * Store this message.  Blocks if no buffer space available. 
	 * Ends method by incrementing the received count.
	 * @param m message to add to internal queue 
	 */
	public void put(Msg m) {
		try {
			if (isDebugEnabled) {
				logger.debug("[MsgBuffer] (try) attempt to store msg");
		    }

			// Blocks until space is free. The counters below change only after the message is
			// actually stored.
			receiveBuf.put(m);
			// getAndIncrement returns the count before this message, hence the +1 in the log.
			int bufCount = receiveBuf_count.getAndIncrement();

			if (isDebugEnabled) {
				logger.debug("[MsgBuffer] (done) msg stored on internal buffer. Current msg buffer count: " + (bufCount+1) +
		    			" (was: " + bufCount + ")");
		    }
				
			long count = totalMsgsReceived.incrementAndGet();
			if (isDebugEnabled) {
				logger.debug("[MsgBuffer] total messages received: " + count);
			}
		} catch (InterruptedException ex) {
			// interrupted while waiting for buffer space
			if (isDebugEnabled) {
				logger.debug("[MsgBuffer] unable to push received message on internal queue: " + ex.getMessage());
			}
			// The interrupted message was not stored. Its ID and timestamp are only used for the
			// error text.
			String msgID = m.getID();
			// The timestamp stays 0 if it cannot be read.
			long msgTS = 0;
			try {
				msgTS = m.msg.getJMSTimestamp();
			} catch (JMSException e) {
				if (isDebugEnabled) {
					logger.debug("[MsgBuffer] Can't get JMS TimeStamp: " + e);
				}
			}
			throw new GGException(
					 "Unable to process incoming message: can not store message to buffer."
					+ " (Msg ID: ["	+ msgID + "], Msg Timestamp: ["	+ msgTS + "]", ex);
		}
	}
	
	
	/**
	 * Get the next message, blocking until one is available.
	 * @return the JMS message wrapper object
	 */
	public Msg getText() {
		return getText(-1, TimeUnit.MILLISECONDS);
	}

	/**
	 * Get the next message, waiting at most the given number of milliseconds.
	 * 
	 * @param waitPeriod time to wait in milliseconds (0: don't wait, -1: block)
	 * @return the message (or null if none delivered in specified wait period)
	 */
	public Msg getText(int waitPeriod) {
		return getText(waitPeriod, TimeUnit.MILLISECONDS);
	}

	/**
	 * Method to extract message from JMS (or locally stored) buffer given
	 * a timeout period.  Set timeout period to block until a message becomes
	 * available.
	 * 
	 * @param waitPeriod time to wait for arrival of message.  If timeout
	 * is needed, use this method to set max time to wait for a new message
	 * on the receive queue. Set this value to 0 if not willing to wait.
	 * Set this value to -1 to block indefinitely until a message arrives.  
	 * @param unit time unit of the wait period
	 * @return the message (or null if none delivered in specified wait period).
	 */
	protected Msg getText(int waitPeriod, TimeUnit unit) {
		TextMessage textMsg = null;
		Msg item = null;
		try {
	    		if (isDebugEnabled) {
	    			logger.debug("[MsgBuffer] (try) waiting to 'take()' message "
	    					   + "from internal buffer (blocking...)....");
	    		}

                    /* attempt to retrieve next item (blocking, non-blocking or
                     * with timeout, depending on the wait period).
                     * Note: we remove it because the item will be inspected and/
                     * or processed, so it is safe to remove from local memory.
                     */
                    item = waitPeriod == -1 ? receiveBuf.take()
                                            : waitPeriod == 0 ? receiveBuf.poll()
                                                              : receiveBuf.poll(waitPeriod, unit);

                    // A null item comes only from poll, either with no message (0) or after the
                    // timeout. take() never returns null. Any negative wait other than -1 polls
                    // without waiting.
                    if (item == null) {
                       
                        /* Count the times this method returned no message.  The
                         * state can be printed in debug mode.
                         */
                        if (isDebugEnabled) {
                            // Counted only in debug mode, so the counter stays 0 otherwise.
                            totalGetTextCalls.incrementAndGet();
                        }
                        return item;
                    }
		           
                        // The Msg constructor already cast this message to TextMessage, so this
                        // cast holds for any Msg.
                        textMsg = (TextMessage) item.msg;
                        
                        // From here on the message is counted as delivered and pending
                        // acknowledgement until acknowledge() is called.
                        int buf_count = receiveBuf_count.decrementAndGet();

	    		/* incremented number of 'total' messages processed.  This should
	    		 * equal the number of acknowledged (this should equal total ack's).
	    		 */
	    		long count = totalMsgsDelivered.incrementAndGet();

	    		/* adjust pending 'ack needed' counter (this works together with
	    		 * the {@link #acknowledge()} method.
	    		 */
	    		int newPending = pendingAck_count.incrementAndGet();
	    		if (isDebugEnabled) {
	    			logger.debug(new StringBuilder()
	    					   .append("[MsgBuffer] (done) msg removed from internal buffer, size=")
	    					   .append(buf_count).append(", ")
	    					   .append("delivered=").append(count).append(", ")
	    					   .append("total acks=").append(totalAcks).append(", ")
	                               .append("total 'getText' calls=")
	    					   .append(totalGetTextCalls).toString());
		    		logger.debug("[MsgBuffer] (done) incremented pending acks="
		    					  + newPending
		    					  + ", item: " + item);
		        }
		} catch (InterruptedException ex) {
			String errMsg = "Interrupted while VAM was attempting to receive data. " + ex.getMessage();
			logger.warn(errMsg, ex);
			throw new GGException(errMsg, ex);
		}

		if (isDebugEnabled) {
			try {
				// textMsg is non-null here because a null item returned earlier. The text is read
				// again from the JMS message. A failure throws after the message has already been
				// taken off the buffer and counted as pending.
				logger.debug("[MsgBuffer] message being delivered to VAM (summary): "
                              + Convert.getSummary(textMsg.getText(), msgSummaryMax));
			} catch (JMSException ex) {
				String errMsg = "Unable to get text from message (in debug mode). " + ex.getMessage();
				logger.warn(errMsg, ex);
				throw new GGException(errMsg, ex);
			}
		}
		
		return item;
	}
		
	/**
	 * Simple method to keep message summaries to a fixed max length.
	 * @param s message
	 * @param len max length
	 * @return message string squeezed to fit into max length
	 */
	static String snip(String s, int len) {
		// Cuts to at most len characters, e.g. "abcdef" with len 3 gives "abc". Shorter strings
		// are returned whole.
		return s.substring(0, s.length() <= len ? s.length() : len);
	}

	/**
	 * Acknowledge all messages delivered since the last call, clearing the
	 * pending ack count.
	 * 
	 * @return how many (if any) messages were ack'd
	 */
	public synchronized int acknowledge() {
		// Only counters change here; no JMS acknowledge call is made. The pending count is moved
		// into the total and then reset.
		int numAcks = pendingAck_count.get();
 		if (isDebugEnabled) {
			logger.debug("[MsgBuffer] begin acknowlege(), current ack's pending: " + numAcks);
		}
		
		// Counted on every call, including calls with nothing pending.
		long count = totalAcksRequested.incrementAndGet();
		if (isDebugEnabled) {
			logger.debug("[MsgBuffer] total acks requested (number of times 'acknowledge()' called): " + count);
		}

		// pending acks are added to the total
		long tmpCnt = totalAcks.addAndGet(numAcks);

		// clear pending ack's
		pendingAck_count.addAndGet(-numAcks);

		if (isDebugEnabled) {
			logger.debug("[MsgBuffer] cleared pending ack's (JMS TX not committed yet). "
					   + "Num msgs acknowleged this time=" + numAcks
					   + "; total acks=" + tmpCnt
					   + "; total msg delivered=" + totalMsgsDelivered);
		}

		// 0 when nothing was delivered since the last call.
		return numAcks;
	}
}
