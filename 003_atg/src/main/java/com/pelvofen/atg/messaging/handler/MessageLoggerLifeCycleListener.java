package com.pelvofen.atg.messaging.handler;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;
import com.pelvofen.atg.datasource.meta.DsMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple example of the GGMessageLifeCycleListener.  This class logs each
 * life cycle event, including pre and post delivery.
 *
 */
public class MessageLoggerLifeCycleListener extends GGMessageLifeCycleAdapter<Object> {

	private static final Logger logger = LoggerFactory.getLogger(MessageLoggerLifeCycleListener.class);
	/**
	 * This is the runtime class name, so a subclass logs under its own name.
	 */
	private final String name = this.getClass().getName();

	@Override
	public void init(DsConfiguration conf, DsMetaData metaData) {
		logger.info("called: " + name + " => init(DsConfiguration conf, DsMetaData metaData)");
	}

	@Override
	public void preDeliver(GGMessage<Object> m, Tx currentTx, Op currentOp, DsMetaData metaData) {
		// summary supplies the closing parenthesis, so the line reads "preDeliver(GGMessage:
		// <class>): ...".
		logger.info("called: " + name + " => preDeliver(GGMessage: " + summary(m, currentTx, currentOp, metaData));
	}

	@Override
	public void postDeliver(GGMessage<Object> m, Tx currentTx, Op currentOp, DsMetaData metaData) {
		logger.info("called: " + name + " => postDeliver(GGMessage: " + summary(m, currentTx, currentOp, metaData));
	}

	/**
	 * This is just a small piece of lib for displaying a message.  This can be expanded to display
	 * specific data from the message, based on the descendant of GGMessage type.
	 *
	 * @param m - The message instance.
	 * @param currentTx - The transaction the operation belongs to.
	 * @param currentOp - The current operation being delivered.
	 * @param metaData - The metadata for all the tables defined in the configuration.
	 *
	 * @return a one-line description of the message, transaction and operation.
	 */
	protected String summary(GGMessage<Object> m, Tx currentTx, Op currentOp, DsMetaData metaData) {
		// Only the message wrapper's class name is logged, never its payload. m, currentTx and
		// currentOp must be non-null. The transaction's Xid is read three times: for the id, the
		// sequence number and the RBA.
		String s = m.getClass().getName() + "): " + currentTx.getXid() + " (SeqNo=" + currentTx.getXid().getSeqNo() + ", "
				+ "Rba=" + currentTx.getXid().getRBA() + "), " + "op=" + currentOp.getPosition() + ", "
				+ "txInd=" + currentOp.getTxState() + ", " + "sql=" + currentOp.getSqlType() + " (" + currentOp.getOperationType() + ")";
		return s;
	}

	@Override
	public void destroy() {
		logger.info("called: " + name + " => destroy()");

	}

}
