package com.pelvofen.atg.cache.handler;

import com.pelvofen.atg.datasource.AbstractHandler;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEvent;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheUpdateHandler extends AbstractHandler {

	private static final Logger logger = LoggerFactory
			.getLogger(CacheUpdateHandler.class);

	private long numOps = 0;
    private long numTxs = 0;
    
    private CacheUpdate cacheUpdate = new CacheUpdateAdapter();
    
    /**
     * Declared after cacheUpdate so it captures that same default instance, and init compares by
     * identity to tell whether setUpdate replaced it. Swapping the two declarations would leave
     * this null.
     */
    private final CacheUpdate originalCacheUpdate = cacheUpdate;

	public CacheUpdateHandler() {
		super(TxOpMode.op);

		if (logger.isDebugEnabled()) {
			logger.debug("Created handler: " + "default mode=" + getMode());
		}
	}

	/**
	 * Sets the CacheUpdate subclass that will be used to update the cache with each
	 * operation (or transaction, depending on handler mode).
	 * @param cu
	 */
	public void setUpdate(CacheUpdate cu) {
		logger.info("setting cache update implementation to: "+cu);
		// Not checked for null, so a null here makes the first processOp call throw a
		// NullPointerException.
		this.cacheUpdate = cu;
	}

	@Override
	public void init(DsConfiguration conf, DsMetaData metaData) {
		if (logger.isDebugEnabled()) {
			logger.debug("Initializing handler: " + "mode=" + getMode());
		}

		super.init(conf, metaData);
		
		// Only warns, and processing continues with the logging default. A setUpdate call made
		// after init is never checked here.
		if (this.cacheUpdate == originalCacheUpdate)
		{
			logger.warn("The cache update implementation is set to use the default (no-op) implementation. No changes will be made to the cache.");
		}
	}

	public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
		logger.trace("transactionBegin");
		super.transactionBegin(e, tx);

		if (logger.isDebugEnabled()) {
			// numTxs grows only on commit, so here it is the number of transactions committed
			// before this one.
			logger.debug("Received begin tx event, " + "numTx=" + numTxs
					+ ", position=" + tx.getTranID());
		}

		return GGDataSource.Status.OK;
	}

	/**
	 * In operation mode, the processing should happen when an operation is added.
	 * In any case, the transaction event should provide all the required details.
	 */
	public GGDataSource.Status operationAdded(DsEvent e,
			DsTransaction transaction, DsOperation operation) {

		logger.debug("operationAdded");
		super.operationAdded(e, transaction, operation);

		// Counts every operation received, whatever the mode, so reportStatus reports events seen
		// rather than updates applied.
		this.numOps++;

		// Tx and Op are built for every operation, even in transaction mode, where they only feed
		// the debug log.
		Tx tx = new Tx(transaction, getMetaData(), getConfig());
		TableMetaData tMeta = getMetaData().getTableMetaData(
				operation.getTableName());
		Op op = new Op(operation, tMeta, getConfig());

		if (logger.isDebugEnabled()) {
			logger.debug("  Received operation: " + "table='"
					+ op.getTableName() + "'" + ", pos=" + op.getPosition()
					+ " (total_ops= " + tx.getTotalOps() + ", buffered="
					+ tx.getSize() + ")" + ", ts=" + op.getTimestamp());
		}

		/**
		 * Adapter in operation mode: output operation.
		 */
		if (isOperationMode()) {
			// Runs only in operation mode, and transactionCommit skips its loop then, so each
			// operation reaches the cache update exactly once.
			processOp(tx, op);
		}

		return GGDataSource.Status.OK;
	}

	/**
	 * In transaction mode, the operations are processed only once the
	 * transaction is committed.
	 */
	public GGDataSource.Status transactionCommit(DsEvent e,
			DsTransaction transaction) {

		logger.debug("transactionCommit");
		super.transactionCommit(e, transaction);

		this.numTxs++;

		Tx tx = new Tx(transaction, getMetaData(), getConfig());

		/**
		 * In transaction mode it's now time to process the tx - just iterate over
		 * all operations, in the order they show in the source trail file. We'll
		 * use the processOp method, but if necessary we can add code here as well.
		 */
		if (!isOperationMode()) {
			for (Op op : tx) {
				processOp(tx, op);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("  Received commit event, " + "tx #" + numTxs + ": "
					+ ", pos=" + tx.getTranID() + " (total_ops= "
					+ tx.getTotalOps() + ", buffered=" + tx.getSize() + ")"
					+ ", ts=" + tx.getTimestamp() + ")");
		}

		return GGDataSource.Status.OK;

	}

	/*
	 * For operation mode, this method is called in operationAdded event
	 * processing. For transaction mode, it is called from the transactionCommit
	 * event.
	 * 
	 * The operation is handed over to the CacheUpdate implementation.
	 */
	private void processOp(Tx currentTx, Op op) {
		/*
		 * Full access to Tx and Op is given to the CacheUpdate implementation, so it can do
		 * pretty much what it wants. Beware of the possible performance degradation, though.
		 */
		cacheUpdate.update(currentTx, op);
	}

	public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {

		logger.debug("metaDataChanged");
		super.metaDataChanged(e, meta);

		if (logger.isDebugEnabled()) {
			logger.debug("Received metadata event: " + e
					+ "; current tables: " + meta.getTableNames().size());
		}

		return GGDataSource.Status.OK;
	}

	public void destroy() {
		logger.debug("destroy");

		if (logger.isDebugEnabled()) {
			logger.debug("Status: " + reportStatus());
		}

		super.destroy();
	}

	public String reportStatus() {
		logger.trace("reportStatus");

		// For example, after two commits holding five operations in total, this ends with
		// "transactions=2, operations=5".
		String s = "Status report: " + "  mode=" + getMode() + ", transactions="
				+ this.numTxs + ", operations=" + this.numOps;
		return s;
	}

}
