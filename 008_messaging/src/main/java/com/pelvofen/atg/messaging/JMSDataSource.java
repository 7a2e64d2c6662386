/*
 * Pulls text messages one at a time from a JMS consumer and hands each one to a VAM client,
 * wrapped with a generated sequence id and its read timestamp. The constructor picks an
 * acknowledgement manager from the config: session acknowledgement when JMS local transactions are
 * off, a transaction-based manager otherwise. That manager holds the destination, the current
 * message and the transaction state. Each receiveMessage call begins a transaction, receives and
 * then processes the message, and commitTx or rollbackTx ends it later. The consumer, VAM client
 * and transaction manager are injected through setters and must be set before any receive.
 */
package com.pelvofen.atg.messaging;

import com.pelvofen.atg.datasource.AbstractDataSource;
import com.pelvofen.atg.datasource.MsgId;
import com.pelvofen.atg.datasource.MsgIdFactory;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.messaging.id.JmsMsgIdFactory;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.GGException;
import com.pelvofen.atg.util.InstanceCounter;
import com.pelvofen.atg.util.TimeBombTester;

import java.util.Date;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.JmsTransactionManager;

public class JMSDataSource extends AbstractDataSource {
    private static final Logger logger = LoggerFactory.getLogger(JMSDataSource.class);
    /**
     * Log levels are read once at class load, so the debug and trace checks in this class do not
     * follow later level changes.
     */
    private static final boolean debugEnabled = logger.isDebugEnabled();
    private static final boolean traceEnabled = logger.isTraceEnabled();
    /**
     * Counts live instances: incremented in the constructor, decremented in close, and printed in
     * the construction log.
     */
    private static final InstanceCounter counter = new InstanceCounter(1, JMSDataSource.class);

    private ConnectionFactory connectionFactory;
    private VamClient vamClient;

    private final MsgIdFactory<Message> msgIdGenerator;

    private final MsgAckManager ackMgr;
    private MessageConsumer messageConsumer = null;

    /**
     * A negative value selects receiveNoWait, zero blocks with no limit, and a positive value
     * waits up to that many milliseconds.
     */
    private final long msgReceiveTimeout;
    /**
     * Caps the length of the message summary written to the trace log; it comes from a system
     * property and is 200 when unset.
     */
    final int msgSummaryMax = Integer.getInteger("com.pelvofen.atg.jms.messageSummaryLength", 200);
    private final boolean isPrefetchEnabled;
    
    /**
     * Checked at three numbered points in receiveMessage; when it reports ready, a
     * TimeBombException aborts the call at that point.
     */
    private final TimeBombTester tester = new TimeBombTester("About to force a crash...");

    public JMSDataSource(JMSDataSourceConfig config, DsMetaData meta) {
        super(config, meta);
        counter.increment();
        logger.info("Construct JMSDataSource, (" + counter + ")  : " + getName());

        // The acknowledgement mode is used only by the session manager, that is, only when local
        // transactions are off.
        boolean noLocalTx = !config.getBoolProperty(PropertyOption.Prop.JMS_LOCAL_TX);
        int ackMode = config.getSessionModeVal();
        // The transaction manager is used unless the system property
        // com.pelvofen.atg.jms.disableTx is "true".
        boolean enableTxMgr = ! Boolean.getBoolean("com.pelvofen.atg.jms.disableTx");
        isPrefetchEnabled = config.getBoolProperty(PropertyOption.Prop.JMS_PREFETCH);
        msgReceiveTimeout = config.getMsgReceiveTimeout();
        
        logger.info("use JMS local transactions? " + (!noLocalTx) + (noLocalTx ? "" : ", using message acknowledgement=" + config.getSessionMode() + " (" + ackMode + ")") );
        // For example, JMS_LOCAL_TX false gives a SessionAckManager with the configured mode, and
        // true gives a TransAckManager that is told whether to use the transaction manager.
        ackMgr = noLocalTx ? new SessionAckManager(ackMode) : new TransAckManager(enableTxMgr);
        logger.debug("JMS message receive timeout (ms): " + msgReceiveTimeout);
        logger.debug("JMS prefetching enabled: " + isPrefetchEnabled);

        // The id factory is chosen from the config and is called once per message in
        // processRecord.
        msgIdGenerator = JmsMsgIdFactory.getFactory(config);
    }

    protected void setVam(VamClient vam) {
        this.vamClient = vam;
    }

    protected void setConnectionFactory(ConnectionFactory cf) {
        logger.trace("setting connectionFactory: " + cf);
        this.connectionFactory = cf;
    }

    protected ConnectionFactory getConnectionFactory() {
        logger.trace("getting connectionFactory: " + this.connectionFactory);
        return this.connectionFactory;
    }

    protected void setTransactionManager(JmsTransactionManager jmsTransactionManager) {
        // Hands both this data source and the manager to the acknowledgement manager rather than
        // storing them here.
        this.ackMgr.setDataSource(this, jmsTransactionManager);
    }

    protected void setMessageConsumer(MessageConsumer consumer) {
        this.messageConsumer = consumer;
    }
    
    protected MessageConsumer getMessageConsumer() {
    	return this.messageConsumer;
    }
    
    public boolean isPrefetchEnabled() {
        return this.isPrefetchEnabled;
    }

    protected void setDestination(Destination destination) {
        // The destination is kept in the acknowledgement manager, and toString reads it back from
        // there.
        this.ackMgr.setDestination(destination);
    }
    
    /**
     * Synchronized with rollbackTx, so a commit and a rollback on the same instance cannot
     * interleave. Stats count one operation and one transaction only after endTx succeeds.
     */
    public synchronized void commitTx() {
        try {
            if (debugEnabled) logger.debug("attempt to commit tx");
            this.ackMgr.endTx();
            stats.opSent();
            stats.txSent();
            if (debugEnabled) logger.debug("committed tx, updated stats: ops=" + stats.getOpSent());
        } catch (Exception e) {
            logger.warn("Problem commiting transaction (attempting automatic rollback). " + e.getMessage(), e);
            // A rollback failure is only logged, so the caller always gets the commit error and
            // never the rollback error.
            try { 
                this.ackMgr.rollbackTx(); 
            } catch(Exception rb) { 
                logger.warn("Unable to rollback transaction: " + rb.getMessage());
            }
            throw new GGException("Unable to commit transaction, " + e.getMessage(), e);
        }
    }

    public synchronized void rollbackTx() {
        this.ackMgr.rollbackTx();
    }

    public void processRecord(TextMessage textMessage) {        
        // The read time is taken in milliseconds before any stats or id work, so it marks when the
        // message reached this method.
        long jmsReadTimestamp = System.currentTimeMillis();
        if(traceEnabled) {
            long dateMillis = new Date().getTime();  // comparison of new Date().getTime() to System.currentTimeMillis() should be the same
            logger.trace("Date.getTime=" + dateMillis + ", currentTimeMillis=" + jmsReadTimestamp);
        }
        stats.start();
        stats.opRecv();
        stats.txRecv();
        // The acknowledgement manager gets the message before id generation and the VAM hand-off,
        // so it is registered even if those later steps throw.
        this.ackMgr.setCurrentMsg(textMessage);
        long seq_id_start = System.nanoTime();
        MsgId seqId = msgIdGenerator.getNext(textMessage);
        // Passes the nanoTime start so the stats add the elapsed id-generation time.
        stats.addToSeqIdGeneration(seq_id_start);

        Msg msg = new Msg(textMessage, seqId, jmsReadTimestamp);
        
        if (debugEnabled) {
            logger.debug("received message, updated stats:  " + stats.getOpRecv());
            logger.debug("sending record to vam: " + this.vamClient);
        }
        // vamClient must already be set through setVam, because it is null until then.
        this.vamClient.processRecord(msg);
    }

    /**
     * Returns true only when a message was received and handed to the VAM client. A null receive,
     * from a timeout or a no-wait call with nothing queued, returns false. On success the
     * transaction begun here stays open, and this method does not end it.
     */
    public boolean receiveMessage() {
        Message message = null;
        boolean gotMessage = false;
        long startTime = System.nanoTime();
        ackMgr.beginTx();
        try {
            if(traceEnabled) logger.trace("messageConsumer => receiving (timeout=" + msgReceiveTimeout + (msgReceiveTimeout < 0 ? " [RECEIVE_NO_WAIT]" : "") + (msgReceiveTimeout == 0 ? " [BLOCKING_RECEIVE]" : "")  + ")... messageConsumer=" + messageConsumer);

            // For example, a timeout of -1 never waits, and 500 waits at most half a second.
            if (msgReceiveTimeout < 0) {
                // "no-wait" mode, using messageConsumer.receiveNoWait()
                message = this.messageConsumer.receiveNoWait();            	
            } else {
                // a timeout of 0 blocks indefinitely
                message = this.messageConsumer.receive(msgReceiveTimeout);
            }
            if(traceEnabled) logger.trace(  message == null ? 
                    "no message to receive, returning EOF" :
                        "message received [" + message.getJMSMessageID() + "] (summary): " + Convert.getSummary(message.toString(), msgSummaryMax) );
        }catch(Exception ex) {
            logger.warn("Unable to receive message: " + ex, ex);
            // A receive failure rolls back the transaction just begun before it is rethrown as a
            // GGException.
            ackMgr.rollbackTx();
            throw new GGException("Unable to receive message. " + ex.getMessage(), ex);
        }finally{
            // Waiting time is recorded in the finally block, so failed receives are timed too.
            stats.addToWaitingTimeNano(startTime);
        }
        
        if(tester.isReadyToCrash(1))
            throw new TimeBombTester.TimeBombException("TEST #1: After recv message, before pass to VAM.");
        
        // pass on message to vamClient
        // note that the processing may add to stats's processing time
        startTime = System.nanoTime();
        if (message != null) {
            try {
                // A message that is not a TextMessage throws ClassCastException here, and the
                // catch turns that into a rollback and a GGException.
                processRecord((TextMessage)message);  // CAST TO TEXT MESSAGE!!
                gotMessage = true;
                
                if(tester.isReadyToCrash(2))
                    throw new TimeBombTester.TimeBombException("TEST #2: After processRecord to VAM.");
                
            } catch(Exception ex) {
                logger.warn("Exception while processing incoming JMS message. Existing transactions will rollback. " + ex, ex);
                // NOTE: must rollback here, then exception may cause VAM rollback
                ackMgr.rollbackTx();
                throw new GGException("Unable to receive message: " + ex, ex); 
            }finally{
                // Recorded in the finally block, so processing that throws is timed as well.
                stats.addToProcessingTimeNano(startTime);
            } 
        }
        
        if(tester.isReadyToCrash(3))
            throw new TimeBombTester.TimeBombException("TEST #3: After processRecord to VAM (outside of try/catch, no rollback)");
        return gotMessage;
    }
    
    @Override
    public String getStatusReport() {
        logger.debug("========= get status report ================");
        String report = super.getStatusReport();
        return report;
    }

    @Override
    public String toString() {
        String text = super.toString() + ", from JMS destination=" + this.ackMgr.getDestination();
        return text;
    }

    @Override
    public void close() {
        logger.info("Close JMSDataSource, " + getName());
        // Rolls back whatever transaction is still open before the manager is closed; close never
        // commits.
        this.ackMgr.rollbackTx();
        this.ackMgr.close();
        counter.decrement();
        super.close();
    }

    @Override
    public void start() {
        super.start();
        // Buffer stats warnings are suppressed for this source from start onward.
        stats.ignoreStatsWarnings(true); // ignore buffer stats warnings
        if (debugEnabled) {
            logger.debug("Starting JMSDataSource...");
            logger.debug("Stats (ignoring warnings): " + stats);
        }
    }

    /**
     * suspend and resume are not supported and always throw.
     */
    public void suspend() {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    public void resume() {
        throw new UnsupportedOperationException("Unsupported operation.");
    }
}
