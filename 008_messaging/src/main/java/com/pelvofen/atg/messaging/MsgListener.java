package com.pelvofen.atg.messaging;

import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle a message event raised by the JMS client and pass the message
 * on to the data source.
 * <p>
 * Note that {@link #onMessage(Message)} is called as the JMS message consumer
 * engine delivers messages to this listener.
 */
public class MsgListener implements MessageListener {
//CHECKSTYLE:OFF
    private static final Logger logger = LoggerFactory.getLogger(MsgListener.class);
//CHECKSTYLE:ON

    /** Track msg's received for debugging/tracing. */
    private final AtomicLong count = new AtomicLong(0);
    
    /** Reference to data source running the event consumer */
    private JMSDataSource dataSource;

    /**
     * Create a listener instance (use {@link #setJmsDataSource(JMSDataSource)}
     * for component injection).
     */
    public MsgListener() {
        logger.debug("Created msg Listener");
    }
    
    /**
     * Method to set associated JMSDataSource component of running adapter.
     * @param ds data source receiving the messages
     */
    public void setJmsDataSource(JMSDataSource ds) {
        logger.debug("MsgListener: setJmsDataSource: " + ds);
        dataSource = ds;
    }

    /** When a message arrives, this method will be called. */
    @Override
    public void onMessage(Message msg) {
        if (logger.isDebugEnabled()) {
            logger.debug("MsgListener, onMessage: =============" + msg + "\n" + "=============");
        }
        processMessage(msg);
    }

    /**
     * This overload is not part of MessageListener. The session argument is ignored and the
     * message takes the same path as onMessage(Message).
     */
    public void onMessage(Message msg, Session sn) {
        if (logger.isDebugEnabled()) {
            logger.debug("MsgListener, onMessage: =============" + msg + "\n" + "=============");
        }
        processMessage(msg);
    }
    

    public void processMessage(Message msg) {
        if (logger.isDebugEnabled()) {
            logger.debug("MsgListener: sending msg to JMSDataSource: " + dataSource);
        }
        // The message must be a TextMessage or the cast throws ClassCastException.
        // setJmsDataSource must have been called first.
        dataSource.processRecord((TextMessage) msg);
    }

    /**
     * Print message attributes to output.
     * @param message JMS message
     */
    protected void printMessage(Message message) {
        logger.debug("MsgListener: print message: " + message);
        if (message instanceof TextMessage) {
            try {
                // count only advances in printMessage, so it numbers printed messages, not
                // received ones.
                logger.info("Msg Recv: ("+new Date()+") " + "["+count.getAndIncrement() + "]=>" + ((TextMessage) message).getText());
            } catch (JMSException ex) {
                logger.info("====[error] msgRecv ex: " + ex);
                throw new RuntimeException(ex);
            } catch (Exception ex2) {
                logger.info("====[error] msgRecv ex: " + ex2);
                throw new RuntimeException(ex2);
            }
        } else if (message instanceof MapMessage) {
            try {
                logger.info("Msg Recv: ("+new Date()+") " + "["+count.getAndIncrement() + "]=>");
                MapMessage map = (MapMessage)message;
                for (Enumeration<?> e = map.getMapNames(); e.hasMoreElements();) {
                    String key = e.nextElement().toString();
                    Object obj = map.getObject(key);
                    // A null map value makes toString throw. The generic catch wraps that in a
                    // RuntimeException, the same as a JMS error.
                    String val = obj.toString();
                    logger.info("  key="+key+", type="+obj.getClass().getSimpleName()+", value="+val);
                }
            } catch (JMSException ex) {
                logger.info("====[error] msgRecv ex: " + ex);
                throw new RuntimeException(ex);
            } catch (Exception ex2) {
                logger.info("====[error] msgRecv ex: " + ex2);
                throw new RuntimeException(ex2);
            }
        } else {
            // Any type other than text or map is still logged before it is rejected.
            logger.info("Msg Recv: ("+new Date()+") " + "["+count.getAndIncrement() + "]=>" + message.getClass().getSimpleName() + ": " + message);
            throw new IllegalArgumentException("Message must be of type " + TextMessage.class.getSimpleName() +": "+ message);
        }
    }
}
