/*
 * Delivers formatted change-data messages as JMS text messages and ties JMS local-transaction
 * commit and rollback to the group callbacks. init merges the handler's settings into a property
 * set and then builds a JMSSender through a retry action. Settings come from the custom properties
 * when present, otherwise from the config. The sender is not built in no-op mode or when one
 * already exists. transactionBegin and operationAdded store timestamps and positions in fields
 * that JmsMessageTarget copies into message properties when it sends text. groupPrepare commits
 * the sender, and groupRollback rolls it back only when local transactions are on.
 */
package com.pelvofen.atg.messaging.handler;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEvent;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.GGTranID;
import com.pelvofen.atg.datasource.format.DsFormatter;
import com.pelvofen.atg.datasource.handler.FormattedOutputHandler;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.messaging.JMSSender;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.InstanceCounter;
import com.pelvofen.atg.util.retry.RetryAction;
import com.pelvofen.atg.util.retry.RetryPolicy;

import java.util.Date;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSHandler extends FormattedMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(JMSHandler.class);
    /**
     * Incremented in the constructor and decremented in destroy, so it counts handlers that have
     * not yet been destroyed.
     */
    private static final InstanceCounter counter = new InstanceCounter(1, JMSHandler.class);
    
    /**
     * Stays null until initJmsSender succeeds; while null, isSendDisabled is true and nothing is
     * sent.
     */
    protected JMSSender jmssender = null;
    private RetryAction retryAction = null;
    /**
     * Taken from the config's nop mode in init; when true, init creates no sender and send drops
     * each message while still reporting success.
     */
    protected boolean no_op = false;
    
    /**
     * Filled in by transactionBegin and operationAdded and read by JmsMessageTarget.send. They
     * describe only the latest transaction and operation, so those callbacks must run before a
     * message is sent.
     */
    private String txTimestampStr = "";          // transaction timestamp as a string
    private String txPosition = "";              // transaction position
    private String position = "";                // operation position
    private Date readTimestamp = null;           // timestamp at which we read the transaction
    private String readTimestampStr = null;
    
    private String sessionMode = null;
    /**
     * A Boolean so that "never set" (null) can be told apart; isLocalTX treats null as true.
     */
    private Boolean useLocalTx = null;
    
    private final MessageTarget target;
    
    public JMSHandler() { this(null); }
    
    public JMSHandler(final DsFormatter fmt) {
        super(fmt);
        counter.increment();
        if (logger.isTraceEnabled()) { logger.trace(counter + ", formatter=" + fmt); }

        // Created once per handler; getTarget returns this same instance every time.
        this.target = new JmsMessageTarget(this);
    }
    
    @Override
    public void init(DsConfiguration conf, DsMetaData metaData)
    {
        super.init(conf, metaData);
        
        final Properties extraProps;
        // When custom properties are present and non-empty they replace the config's properties
        // entirely rather than being merged with them.
        Properties prop = getCustomProperties();
        if (prop != null && prop.size() > 0) {
            logger.info("Loading additional properties from external properties file (" + prop.size() + " entries)");
            extraProps = prop;
        }
        else {
            extraProps = conf.getProperties();
            logger.info("Using existing JMS properties set inline in the config file");
        }
        no_op = conf.isNopMode();
        // Each setting goes to msgH.updateProp with its configured value, or null when its setter
        // was never called. The local-transaction entry passes the Boolean field itself, which is
        // null when unset.
        msgH.updateProp("gg.jmshandler.timetolive",   isSetTimeToLive() ?    getTimeToLive() : null,   extraProps);
        msgH.updateProp("gg.jmshandler.priority"   ,  isSetPriority() ?       getPriority() : null,   extraProps);
        msgH.updateProp("gg.jmshandler.destination",  isSetDestination() ?     getDestination() : null,   extraProps);
        msgH.updateProp("gg.jmshandler.physicalDestination",  isSetPhysicalDestination() ?     getPhysicalDestination() : null,   extraProps);
        msgH.updateProp("gg.jmshandler.queueortopic", isSetDestinationType() ? getDestinationType() : null, extraProps);
        msgH.updateProp("gg.jmshandler.sessionmode",  isSetSessionMode() ?     getSessionMode() : null,  extraProps);
        msgH.updateProp("gg.jmshandler.user",         isSetUser() ?            getUser() : null,         extraProps);
        msgH.updateProp("gg.jmshandler.password",     isSetPassword() ?        getPassword() : null,         extraProps);
        msgH.updateProp("gg.jmshandler.persistent",   isSetPersistent() ?      isPersistent() : null,      extraProps);
        msgH.updateProp("gg.jmshandler.localtx",          isSetLocalTX() ?     useLocalTx : null,         extraProps);
        msgH.updateProp("gg.jmshandler.connection.url", isSetConnectionUrl() ? getConnectionUrl() : null,   extraProps);
        msgH.updateProp("gg.jmshandler.connectionfactory",  isSetConnectionFactoryJndiName() ? getConnectionFactoryJndiName() : null,    extraProps);
        msgH.updateProp("gg.jmshandler.usejndi",        isSetUseJndi() ? isUseJndi() : null,    extraProps);
        msgH.updateProp("gg.jmshandler.connection.factoryclass",  isSetConnectionFactoryClass() ? getConnectionFactoryClass() : null,    extraProps);

        
        // A sender that already exists is reused, so calling init again does not reconnect.
        if (jmssender == null && !no_op) {
            retryAction = new RetryJmsSenderInit(this, getRetryPolicy(), extraProps);
            boolean result = false;
            try {
                // Any exception from the retry action is wrapped in a ConfigException. A false
                // result also throws, so init either leaves a usable sender or fails.
                result = retryAction.execute();
            } catch (Exception e) {
                logger.warn("Exception while attempting to initialize handler: " + e + ". "
                    + " attempts=" + retryAction.getAttemptCount() + "; policy=" +getRetryPolicy()+"\n" 
                    + " Exception: " +e);
                throw new ConfigException("Exception while attempting to initialize handler. "+e, e);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Initialization success? "+result+", num attempts="+retryAction.getAttemptCount()+", policy="+getRetryPolicy());
            }
            if (!result) {
                throw new ConfigException("Unable to initialize handler.");
            }
        }
    }
    
    /**
     * action returns true whenever initJmsSender does not throw, so retries are driven only by
     * exceptions.
     */
    protected class RetryJmsSenderInit extends FormattedOutputHandler.RetryInitialization {
        final Properties props;
        public RetryJmsSenderInit(final FormattedMessageHandler h, final RetryPolicy p, Properties extraProps) {
            super(h, p);
            this.props = extraProps;
        }
        
        protected boolean action() throws Exception {
            ((JMSHandler)thisHandler).initJmsSender(props);
            return true;
        }
           
    }

    /**
     * Sending is off if any of three conditions holds: the parent disables it, no sender exists,
     * or no-op mode is on.
     */
    @Override public boolean isSendDisabled() {
        return (
                (super.isSendDisabled()) ||
                (jmssender == null) ||
                (no_op)
        );
    }
    
    public void setSessionMode(String mode) {
        logger.info("in handler '"+getName()+"', Setting session mode: "+mode);
        this.sessionMode = mode;
    }
    public String getSessionMode() { return sessionMode; }
    /**
     * The session mode is kept here rather than in msgH and reaches the property set only during
     * init.
     */
    public boolean isSetSessionMode() { return sessionMode != null; }

    /**
     * if true, manage Java Transactions via the JMS Session
     * when sending messages; if false, JMS transaction information
     * will be ignored (allowing duplicates on restarts)
     */
    public void setLocalTX(final boolean b) {
        logger.info("Use JMS local transactions when sending messages? "+b);
        this.useLocalTx = b;
    }
    protected boolean isSetLocalTX() { return useLocalTx != null; }
    /**
     * An unset value counts as true, so local transactions are on unless setLocalTX(false) was
     * called.
     */
    public boolean isLocalTX() { return useLocalTx == null ? true : useLocalTx; }
    
    
    public void setConnectionUrl(String url) {
        logger.info("in handler '"+getName()+"', Setting connect URL: "+url);

        msgH.setConnectionUrl(url);
    }
    public String getConnectionUrl() { return msgH.getConnectionUrl(); }
    public boolean isSetConnectionUrl() { return msgH.isSetConnectionUrl(); }

    
    /**
     * An alias that just delegates to setConnectionFactoryJndiName, apart from its own log line.
     */
    public void setConnectionFactory(String factoryName) {
        logger.info("in handler '"+getName()+"', Setting connectionFactory name to lookup via JNDI (you may use the \"connectionFactoryJndiName\" property instead): "+factoryName);
        setConnectionFactoryJndiName(factoryName);
    }
    public String getConnectionFactoryJndiName(){ return msgH.getConnectionFactoryJndiName(); }
    public void setConnectionFactoryJndiName(String factoryName) {
        logger.info("in handler '"+getName()+"', Setting connectionFactory JNDI name to lookup, '"+factoryName+"'");
        msgH.setConnectionFactoryJndiName(factoryName);
    }
    public boolean isSetConnectionFactoryJndiName() { return msgH.isSetConnectionFactoryJndiName(); }
    
    public void setUseJndi(final boolean b) { msgH.setUseJndi(b); }
    public boolean isSetUseJndi() { return msgH.isSetUseJndi(); }
    public boolean isUseJndi() { return msgH.isUseJndi(); }

    public void setConnectionFactoryClass(final String c) {
        logger.info("in handler '"+getName()+"', Setting ConnectionFactoryClass to explicitly instantiate (not using JNDI): "+c);
        msgH.setConnectionFactoryClass(c);
    }
    public String getConnectionFactoryClass() { return msgH.getConnectionFactoryClass(); }
    protected boolean isSetConnectionFactoryClass() { return msgH.isSetConnectionFactoryClass(); }

    
    /**
     * Perform any necessary clean up.
     */
    @Override public void destroy() {
        // The sender is destroyed before the parent's clean-up, and the counter is decremented
        // last.
        logger.trace("destroy handler + " + counter);
        if (jmssender != null) { jmssender.destroy(); }
        super.destroy();
        counter.decrement();
    }

    @Override
    public MessageTarget getTarget() { return target; }
    
    @Override
    public String getDescription() {
        return "JMS delivery to  "+getDestinationType()+" '"+getDestination()+"', "+super.getDescription();
    }

    @Override
    public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
        // These values are captured once per transaction and reused for every message sent within
        // it.
        txTimestampStr = tx.getStartTxTimeAsString();
        readTimestamp = tx.getReadTime();
        readTimestampStr = tx.getReadTimeAsString();
        txPosition = tx.getTranID().getPosition();
        return super.transactionBegin(e, tx);
    }

    @Override
    public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
        // Overwritten for each operation, so GG_ID always carries the position of the operation
        // being sent.
        position = op.getPosition();
        return super.operationAdded(e, tx, op);
    }

    @Override
    public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
        return super.transactionCommit(e, tx);
    }

    @Override
    public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
        return super.transactionRollback(e, tx);
    }

    @Override
    public void groupStart(GGTranID id, int flags) {
        super.groupStart(id, flags);
    }

    @Override
    public void groupEnd(GGTranID id, int flags) {
        super.groupEnd(id, flags);
    }

    @Override
    public int groupPrepare(GGTranID id) {
        super.groupPrepare(id);
        int ret = 0;
        try {
            if (!isSendDisabled()) { jmssender.commit(); }
        } catch (JMSException ex) {
            logger.warn("Unable to commit JMS transaction: "+id+", SeqNo="+id.getSeqNo()+", RBA="+id.getRBA()+". "+ex.getLocalizedMessage());
            ret = -1;
        }
        return ret;
    }

    @Override
    public void groupCommit(GGTranID id, boolean onePhase) {
        super.groupCommit(id, onePhase);
    }

    @Override
    public void groupRollback(GGTranID id) {
        // With local transactions off this returns early, leaving both the JMS rollback and the
        // parent's groupRollback uncalled.
        if (! isLocalTX()) {
            logger.warn("Unable to rollback messages because JMS local transactions are not enabled. "
                    + "Restart/abend event received in trail at position: "+position+", transaction: "+id+" (SeqNo="+id.getSeqNo()+", RBA="+id.getRBA()+").");
            logger.warn("To avoid duplicate messages, either enable JMS local transactions or create trails using \"RecoveryOptions OverwriteMode\".");
            return;
        }
        try {
            // A rollback failure is only logged; the parent's groupRollback still runs afterwards.
            if (!isSendDisabled()) { jmssender.rollback(); }
        } catch (JMSException ex) {
            logger.warn("Unable to rollback JMS transaction on "+getDestinationType()+" \""+getDestination()+"\" "
                + " at trail position="+id+" (SeqNo="+id.getSeqNo()+", RBA="+id.getRBA()+"). "
                + "Exception (ignoring): "+ex);
        }
        super.groupRollback(id);
    }
    

    /**
    * Initialize and connect to JMS
    * @throws Exception if the JMS sender cannot be initialized
    */
    private boolean initJmsSender(final Properties props) throws Exception
    {
        // Exceptions are logged and rethrown so the retry action can try again. The field is
        // assigned only after initialize succeeds, so a half-initialized sender is never stored,
        // and a normal return is always true.
        logger.info("Initializing JMS User Exit Handler");
        JMSSender j = null;
        
        try {
            j = new JMSSender();
            j.initialize(props);
        } catch (Exception e) {
            logger.error("Problem initializing JMS. "+e, e);
            throw e;
        }
        this.jmssender = j;
        logger.info("Initialized JMS connection? " + (this.jmssender != null));
        return (this.jmssender != null);
    }
    
    @Override
    public String reportStatus() {
        return super.reportStatus();
    }
    
    /**
     * Reads the handler's private transaction fields directly, which works because it is nested in
     * JMSHandler.
     */
    private static class JmsMessageTarget extends MessageTarget {
        private final JMSHandler h;
        
        protected JmsMessageTarget(final JMSHandler h) {
            super(h);
            this.h = h;
        }
        
        /**
         * Returns true even when sending is disabled, so the caller cannot tell a dropped message
         * from a delivered one. A send failure surfaces only as a thrown exception.
         */
        public boolean send(String msg) throws Exception {
            if (logger.isDebugEnabled()) {
                logger.debug(
                    String.format("handler '%s': creating JMS TextMessage, dest='%s', length=%d, txID=%s, pos=%s, readTime=%s (%s, header=%d), timestamp=%s",
                                  h.getName(), h.getDestination(),
                                  msg.length(), h.txPosition, h.position,
                                  h.readTimestampStr, h.readTimestamp.toString(), h.readTimestamp.getTime(),
                                  h.txTimestampStr));
            }
            if (h.isSendDisabled()) {
                if (logger.isDebugEnabled()) {
                    String logmsg = "...Not sending message (dest='"+h.getDestination()+"', nop="+h.no_op+", jmssender="+h.jmssender+"): ";
                    logmsg += "msg size="+msg.length();
                    if (logger.isTraceEnabled()) { logmsg += ", msg={{\n"+msg+"\n}}"; }
                    logger.debug(logmsg);
                }
                return true;
            }
            else {
                try {
                    final TextMessage txtMsg = h.jmssender.getTextMessage(msg);
                    // The JMS type is the table's original name, and the GG_* properties let
                    // consumers filter by table, schema, operation type or position without
                    // parsing the body.
                    txtMsg.setJMSType(h.getCurrentOp().getTableName().getOriginalName());
                    // Date.getTime gives milliseconds since the epoch, so a read time of one
                    // second past the epoch is stored as 1000.
                    txtMsg.setLongProperty( "GG_TX_READ_TIMESTAMP", h.readTimestamp.getTime());
                    txtMsg.setStringProperty( "GG_TX_TIMESTAMP_STR", h.txTimestampStr );
                    txtMsg.setIntProperty( "GG_TXIND", h.getCurrentOp().getTxState().getState() );
                    txtMsg.setStringProperty( "GG_XID", h.txPosition );
                    txtMsg.setStringProperty( "GG_ID", h.position );
                    txtMsg.setStringProperty( "GG_OPTYPE", h.getCurrentOp().getSqlType() );
                    txtMsg.setStringProperty( "GG_OBJNAME", h.getCurrentOp().getTableName().getFullName() );
                    txtMsg.setStringProperty( "GG_TABLE", h.getCurrentOp().getTableName().getShortName() );
                    txtMsg.setStringProperty( "GG_SCHEMA", h.getCurrentOp().getTableName().getSchemaName() );
                    if (logger.isDebugEnabled()) {
                        logger.debug("preparing to send JMS Text Message via handler='"+h.getName()+"', msg length=" + msg.length());
                    }
                    GGMessage<TextMessage> ggMsg = null;
                    // The GGMessage wrapper is built only when listeners exist. Pre-deliver fires
                    // before the send and post-deliver after it, so if the send throws,
                    // post-deliver is never fired.
                    if (h.getLifeCycleListeners().size() > 0) {
                        ggMsg = new GGMessage<TextMessage>(txtMsg);
                        super.fireMessageLifeCycleListnersPreDeliver(ggMsg);
                    }
                    h.jmssender.sendTextMessage(txtMsg);
                    if (h.getLifeCycleListeners().size() > 0) {
                        super.fireMessageLifeCycleListnersPostDeliver(ggMsg);
                    }
                } catch (Exception e) {
                    logger.error("Problem sending JMS message via handler='"+h.getName()+"': "+e, e);
                    // The failure is logged and rethrown, so the caller's retry or abend handling
                    // sees it.
                    throw e;
                }
            }
            return true;
        }
    }
    
}
