/*
 * Runs message receipt inside Spring-managed JMS local transactions, or without any transaction
 * when disabled. beginTx opens or joins a transaction through the JmsTransactionManager, records
 * its status and thread-bound resources, and builds a consumer on that transaction's session for
 * the data source. endTx commits and rollbackTx rolls back, and both drop that consumer so the
 * next beginTx makes a fresh one. The manager arrives through setDataSource, and a null manager
 * switches the instance to a plain connection with auto-acknowledge. The txStatus and the data
 * source's consumer are shared between these calls, so beginTx must come before endTx or
 * rollbackTx.
 */
package com.pelvofen.atg.messaging;

import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.GGException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.ConnectionFactoryUtils;
import org.springframework.jms.connection.JmsTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TransAckManager extends MsgAckManager {

    private static final Logger logger = LoggerFactory.getLogger(TransAckManager.class);
    /**
     * Read once when the class loads, so a later change to the log level does not change which
     * guarded debug lines run.
     */
    private static final boolean debugEnabled = logger.isDebugEnabled();

    private JmsTransactionManager txManager;

    /**
     * Status of the transaction last obtained in beginTx; null until then, and kept after commit
     * or rollback, which is why getStatus can still report it.
     */
    private TransactionStatus txStatus;

    /** the open transaction's JMS resources, bound to the thread that began it */
    private Object txResources;

    private final DefaultTransactionDefinition def = new DefaultTransactionDefinition();

	/**
	 * Cleared by the constructor argument or by a null manager in setDataSource; nothing in this
	 * class sets it back to true.
	 */
	private boolean enabled;

    /** the connection of the consumer made while disabled, closed with this manager */
    private Connection plainConnection;

    /**
     * Defaults to transacted receipt.
     */
    public TransAckManager() {
        this(true);
    }

    /**
     * When disabled the definition keeps its defaults, since no transaction is ever requested
     * through it.
     */
    public TransAckManager(boolean isEnabled) {
    	logger.debug("Creating TxMgr for transacted JMS sessions (enabled? " + isEnabled + ")");
    	
    	this.enabled = isEnabled; 
    	if(!enabled) {
    		logger.warn("txManager not enabled.  " + getStatus());
    		return;
    	}
    	
        def.setName("GG_JmsConsumer");


        // REQUIRED joins a transaction already bound to the thread instead of starting a second
        // one.
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);


        // The timeout is in seconds, so 30 here means thirty seconds.
        def.setTimeout(30);
    }
    
    
    @Override
    public void setDataSource (JMSDataSource ds, Object arg) {
    	super.setDataSource(ds, arg);
    	// The extra argument must be a JmsTransactionManager or null; any other type fails this
    	// cast.
    	JmsTransactionManager t = (JmsTransactionManager) arg;
        // The check runs after super.setDataSource, so a second call on an already configured
        // manager has passed the data source on before it throws.
        if(txManager != null) {
        	throw new ConfigException("TransactionManager already set. Can't reset transaction manager in JMSDataSource. Existing: [" +txManager + "], New: [" + t + "]");
        }
    	
    	this.txManager = t;    	
    	logger.debug("initially set txManager (intial txStatus: " + this.txStatus+ "), txMgr=" + this.txManager);
    	if (this.txManager == null)	{	
    		logger.warn("Disabling transaction manager. JmsTransactionManager set to null.");	
    		// From here on, every public method takes its disabled branch and never touches
    		// txManager.
    		enabled = false;
    	} else {
    		logger.debug("Set transaction manager (default timeout: " + txManager.getDefaultTimeout()+ ")");
    	}    	
    }

    
    @Override
    public void beginTx () {
    	if(debugEnabled) {logger.debug("======beginning new Tx...========");}
    	if(!enabled) {
    		if(debugEnabled) {logger.debug("txManager not enabled:  " + getStatus());}
    		// Without a transaction, one consumer is made once and kept, because endTx and
    		// rollbackTx leave it in place when disabled.
    		if(getDataSource().getMessageConsumer() == null) {
    			if(debugEnabled) {logger.trace("attempt to initialize message consumer");}
    			MessageConsumer mc = createMessageConsumer();
    			getDataSource().setMessageConsumer(mc);
    		}
    		// Marks the data source as in a transaction so callers see the same state as in
    		// transacted mode.
    		setInCurrentTx(true);
    		return; 
    	}
    	
    	// A healthy open transaction is reused; one marked rollback-only is rolled back and its
    	// consumer dropped, because its session ends with it.
    	if(isInCurrentTx()) {
    		if(!txStatus.isRollbackOnly()) {
    			if(debugEnabled) {logger.debug("In existing tx; reuse existing tx. Status: " + getStatus());}
    			return;
       		} 
            if(debugEnabled) {logger.debug("Inside existing tx, set to rollback only. Rollback and create new tx.");}
    		
    		txManager.rollback(txStatus);
    		getDataSource().setMessageConsumer(null);
    	}

        try {
        	if(debugEnabled) {logger.debug("try get tx from txMgr (status: " + getStatus() + ")");}
            // Joins or starts the thread's transaction; the status is kept for the later commit or
            // rollback.
            txStatus = txManager.getTransaction(def);
            // Saves what the manager bound to this thread for the connection factory, so
            // rollbackTx can bind it on another thread.
            txResources = TransactionSynchronizationManager.getResource(txManager.getConnectionFactory());
            // Must follow getTransaction, because createMessageConsumer takes its session from the
            // transaction now bound to this thread.
            if(getDataSource().getMessageConsumer() == null) {
    			if(debugEnabled) {logger.trace("attempt to initialize message consumer from TransAckManager");}
    			MessageConsumer mc = createMessageConsumer();
    			getDataSource().setMessageConsumer(mc);
    		}
        	
        	if(debugEnabled) {logger.debug("got tx from txMgr (status=" + getStatus() + ")");}
        } catch (Exception e) {
            logger.warn("Problem starting new transaction: " + e.getLocalizedMessage(), e);
            // Rolls back only a status that is set and not yet completed before wrapping the
            // failure in GGException; a failed rollback is only logged, so the original cause is
            // the one thrown.
            if (txStatus != null && !txStatus.isCompleted()) {
                try {
                    txManager.rollback(txStatus);
                } catch (Exception re) {
                    logger.warn("Rollback of unstarted transaction failed: " + re.getLocalizedMessage(), re);
                }
            }
            throw new GGException("Unable to get transaction to receive message. " + e.getLocalizedMessage(), e);
        }


        // Reached only after both the transaction and the consumer are in place.
        setInCurrentTx(true);
    }

    @Override
	public void endTx()
    {
    	if(debugEnabled) {logger.debug("======committing Tx...========");}
    	if(!enabled) {
    		if(debugEnabled) {logger.debug("txManager not enabled.  " + getStatus());}
    		setInCurrentTx(false);
    		return;
    	}
    	
        if(debugEnabled) {logger.debug("txManager: (try) commit transaction: " + getStatus());}
        try {
            // If commit throws, the finally block still clears the consumer and the flag, and the
            // exception then propagates.
            txManager.commit(txStatus);
        } finally {
            // The manager closes the transaction's session, so the next transaction needs a new consumer.
            getDataSource().setMessageConsumer(null);
            setInCurrentTx(false);
        }
        if(debugEnabled) {logger.debug("txManager: (done) commit transaction: " + getStatus());}
    }

    @Override
	public void rollbackTx() {
    	if(debugEnabled) { logger.debug("======rolling back Tx...========"); }

    	if(!enabled) {
    		if(debugEnabled) {logger.debug("txManager not enabled.  " + getStatus());}
    		setInCurrentTx(false);
    		return; 
    	}

        if(!isInCurrentTx()) {return;} // nothing open (e.g. close after a commit)
        if(debugEnabled) {logger.debug("txManager: (try) rollback transaction: " + getStatus());}
        // On the thread that began the transaction the resource is already bound, and the original
        // binding is used as it is.
        if(!TransactionSynchronizationManager.hasResource(txManager.getConnectionFactory())) {
            // close() calls this on the callback's control thread: hand the transaction over to it
            TransactionSynchronizationManager.bindResource(txManager.getConnectionFactory(), txResources);
            TransactionSynchronizationManager.initSynchronization();
        }
        txManager.rollback(txStatus);
        // The rolled-back session's consumer is dropped so beginTx builds a new one.
        getDataSource().setMessageConsumer(null);
        if(debugEnabled) {logger.debug("txManager: (done) rollback transaction" + getStatus()); }
        setInCurrentTx(false);

        // With prefetch on, a fresh transaction and consumer are opened at once instead of on the
        // next receive.
        if(getDataSource().isPrefetchEnabled()) {
        	if(debugEnabled){logger.debug("prefetch enabled: begin next transaction now, before VAM requests msg");}
        	beginTx();
        }

        if(debugEnabled) {logger.debug("after rollback, txStatus: " + txStatus);}
    }
    
    @Override
    public final String getStatus() {
    	// Example: In tx? true => txStatus[hasSavepoint=false, isNewTx=true,
    	// isRollbackOnly=false]; before the first beginTx the status part reads [txStatus is
    	// null].
    	return getInfo(txStatus);
    }

    private String getInfo (TransactionStatus t) {
    	String ret =
    	(t == null) ? "in tx? "+ isInCurrentTx() + " [txStatus is null]" :
    				"In tx? " + isInCurrentTx() + 
    				" => txStatus[hasSavepoint=" + t.hasSavepoint() +", isNewTx=" + t.isNewTransaction() +", isRollbackOnly=" + t.isRollbackOnly() +"]"; 

    	return ret;
    }


    @Override
    public synchronized MessageConsumer createMessageConsumer() {
        if (debugEnabled) {logger.debug("attempt create MessageConsumer: destination='" + getDestination() + "'");}

        MessageConsumer messageConsumer = null;
        try {
        	if(debugEnabled) {
	        	if(enabled) {
	
	        		int ts = txManager.getTransactionSynchronization();
	        		Object rf = txManager.getResourceFactory();
	        		logger.debug("getMessageConsumer: JmsTransactionManager getTransactionSynchronization= " + ts + ", ResourceFactory: " + rf);
	        	} else {
	        		logger.debug("getMessageConsumer: JmsTransactionManager disabled.");
	        	}
        	}

        	Connection con = null;
        	
        	
        	// In transacted mode the factory must be the manager's, since that is the key the
        	// thread-bound session is stored under.
        	ConnectionFactory cf = enabled ? txManager.getConnectionFactory() : getDataSource().getConnectionFactory();
        	Session session;
        	if (enabled) {
        		// con is null here, so the session is looked up through the factory's transaction
        		// resources bound to this thread rather than taken from a given connection.
        		session = ConnectionFactoryUtils.getTransactionalSession(cf, con, true);
        	} else {
        		// Disabled, there is no transaction to take a session from: the consumer gets its own
        		// connection and a session that acknowledges each message as it is received.
        		con = cf.createConnection();
        		con.start();
        		// Kept so that close can release this connection.
        		plainConnection = con;
        		session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
        	}
        	
        	

	      if(debugEnabled) {
	      		boolean isTx = session.getTransacted();
	      		int ack = session.getAcknowledgeMode();
	      		PropertyOption.MsgSessionMode m = PropertyOption.MsgSessionMode.getOption(ack);
	      		logger.debug("got transactional session (TxMgr) (transacted=" + isTx + ", ackMode=" + ack + " ["+m+"]): " + session);
	      }
	  		messageConsumer = session.createConsumer(getDestination());
	  		if (debugEnabled) { logger.debug("created MessageConsumer (destination: " + getDestination()+ "):" + messageConsumer); }

      	return messageConsumer;
      	
      } catch (Exception ex) {
      		String msg = String.format("Unable to create JMS message consumer for destination: '%s'. Reason: %s", getDestination(), ex.getLocalizedMessage());
      		logger.warn(msg, ex);
      		// Any failure, JMS or otherwise, is logged and rethrown as GGException with the
      		// destination in its message.
      		throw new GGException(msg, ex);
      }
    }

    @Override
    public void close() {
        // Only a connection made while disabled is closed here; plainConnection stays null unless
        // a consumer was built in disabled mode.
        try {
            if (plainConnection != null) {
                plainConnection.close();
            }
        } catch (JMSException e) {
            // A close failure is logged, not thrown.
            logger.warn("Unable to close JMS connection: " + e);
        }
    }

    
    
  }
