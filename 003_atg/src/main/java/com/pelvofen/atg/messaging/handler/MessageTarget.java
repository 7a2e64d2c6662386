package com.pelvofen.atg.messaging.handler;

import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;
import com.pelvofen.atg.datasource.format.StringBufferTarget;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MessageTarget abstract class handles messaging handler connections and the
 * associated lifecycle. Each {@link MessagingHandler} instance should have a
 * single MessageTarget instance which is dedicated to implementation of the
 * {@link #send(String)} method for interaction with the messaging system.
 * <p>
 * Concrete implementations of {@link MessagingHandler}, have a
 * <code>getTarget()</code> method for providing access to internal message
 * transmission functionality implemented in MessageTarget. The
 * <code>send(String msg)</code> method is implemented in the extending class
 * and is invoked from a handler object to send messages to the appropriate
 * messaging sub-system.
 * 
 */
public abstract class MessageTarget extends StringBufferTarget {

	private static final Logger logger = LoggerFactory.getLogger(MessageTarget.class);
	
	// ---------------------------- Fields and Members ----------------------------
	
	/**
	 * The {@link MessagingHandler} that passes messages to this object via the
	 * {@link #send(String)} method.
	 */
	protected final MessagingHandler handler;

	// ---------------------------- End Fields and Members -------------------------------
	
	/**
	 * Constructor
	 * 
	 * @param hdl must not be null. The handler that will invoke this objects
	 *            {@link #send(String)} method.
	 */
	public MessageTarget(MessagingHandler hdl) {
		// The explicit check makes a null handler fail with a ConfigException even when assertions
		// are disabled.
		if(hdl == null) {
			throw new ConfigException("Handler for the message target can't be null.");
		}
		assert (hdl != null) : "Handler for the message target can't be null.";
		
		logger.debug("Creating MessageTarget, for handler: " + hdl.getDescription());
		this.handler = hdl;
	}
	
	/**
	 * This is the core method of the MessageTarget object. It sends a message
	 * to the implemented messaging target.
	 * 
	 * @param msg the message to deliver.
	 * @return whether or not the message was successfully sent.
	 * @throws Exception for any issues sending to the target.
	 */
	@Override
	public abstract boolean send(String msg) throws Exception;

	/**
	 * Notify the registered custom MessageLifeCycleHandlers
	 */
	protected void fireMessageLifeCycleListnersPreDeliver(GGMessage m) {
		// This is debug output only. With debug off, the current transaction is not read here.
		if (logger.isDebugEnabled()) {
			logger.debug("fireMessageLifeCycleListnersPreDeliver: msg=" + m + ", handler=" + handler);
			logger.debug("fireMessageLifeCycleListnersPreDeliver: currentTx=" + handler.getCurrentTx());
		}

		// Invoke all the listeners
		for (@SuppressWarnings("rawtypes")
			GGMessageLifeCycleListener custom : handler.getLifeCycleListeners()) {
			// Wrap core model classes
			TableMetaData tblMeta = handler.getMetaData().getTableMetaData(handler.getCurrentOp().getTableName());

			// Listeners run in list order. Each one gets its own fresh Tx and Op wrappers around
			// the handler's current transaction and operation, and table metadata is looked up by
			// the current op's table name on every pass. The handler must have a current tx and op
			// whenever at least one listener is registered. An exception from a listener skips the
			// remaining listeners and propagates to the caller.
			custom.preDeliver(m, new Tx(handler.getCurrentTx(), handler.getMetaData(), handler.getConfig()),
					new Op(handler.getCurrentOp(), tblMeta, handler.getConfig()), handler.getMetaData());
		}

	}

	/**
	 * Notify the registered custom MessageLifeCycleHandlers
	 */
	@SuppressWarnings("rawtypes")
	protected void fireMessageLifeCycleListnersPostDeliver(GGMessage m) {

		if (logger.isDebugEnabled()) {
			// With debug on, this dereferences the current transaction, so it must be set even
			// when no listener is registered.
			logger.debug("fireMessageLifeCycleListnersPostDeliver: " + handler.getCurrentTx().getTranID());
		}

		// Invoke all the listeners
		for (@SuppressWarnings("rawtypes")
			GGMessageLifeCycleListener custom : handler.getLifeCycleListeners()) {
			// Wrap core model classes
			TableMetaData tblMeta = handler.getMetaData().getTableMetaData(handler.getCurrentOp().getTableName());

			// Post-delivery follows the same order, wrapping and failure rules as pre-delivery.
			custom.postDeliver(m, new Tx(handler.getCurrentTx(), handler.getMetaData(), handler.getConfig()),
					new Op(handler.getCurrentOp(), tblMeta, handler.getConfig()), handler.getMetaData());
		}

	}
	
}
