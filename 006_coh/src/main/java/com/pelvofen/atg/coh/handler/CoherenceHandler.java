/*
 * Data-source handler that forwards row operations to a pluggable CacheUpdate. In operation mode,
 * which the constructor sets as the default, operationAdded passes each operation to processOp as
 * it arrives. In any other mode, transactionCommit iterates the transaction's operations and sends
 * each one. init joins the Coherence cluster and warns when no implementation has replaced the
 * default adapter, so setUpdate or setCacheUpdateImpl must run before init for that check to see
 * the change. Counters of operations and committed transactions feed reportStatus, which destroy
 * logs.
 */
package com.pelvofen.atg.coh.handler;

import com.pelvofen.atg.cache.handler.CacheUpdate;
import com.pelvofen.atg.cache.handler.CacheUpdateAdapter;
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
import com.pelvofen.atg.util.Util;
import com.tangosol.net.CacheFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoherenceHandler extends AbstractHandler {
	private static final Logger logger = LoggerFactory.getLogger(CoherenceHandler.class);

	/**
	 * Counts every operation received, in either mode.
	 */
	private long numOps = 0;
	/**
	 * Counts commits only, so the begin log shows how many transactions finished before this one.
	 */
	private long numTxs = 0;

	/**
	 * Starts as the adapter and is replaced through setUpdate or setCacheUpdateImpl.
	 */
	private CacheUpdate cacheUpdate = new CacheUpdateAdapter();
	/**
	 * Kept only so that init can detect, by reference, whether the default was replaced.
	 */
	private final CacheUpdate originalCacheUpdate = cacheUpdate;

	public CoherenceHandler() {
		super(TxOpMode.op);
		if (logger.isDebugEnabled())
			logger.debug("Created handler: default mode=" + getMode());
	}

	/**
	 * Instantiates the named class and uses it as the cache update implementation.
	 */
	public void setUpdate(String cacheUpdaterClassName) {
		Object impl = Util.newInstance(cacheUpdaterClassName);
		logger.info("setting cache update implementation to: " + impl);
		// A class that does not implement CacheUpdate fails this cast with ClassCastException
		// after the instance has been created.
		this.cacheUpdate = (CacheUpdate) impl;
	}

	public void setCacheUpdateImpl(CacheUpdate update) {
		logger.info("setting cache update implementation to: " + update);
		this.cacheUpdate = update;
	}

	@Override
	public void init(DsConfiguration conf, DsMetaData metaData) {
		if (logger.isDebugEnabled())
			logger.debug("Initializing handler: mode=" + getMode());
		super.init(conf, metaData);
		// Joins the Coherence cluster during init rather than on the first cache access.
		CacheFactory.ensureCluster();
		if (this.cacheUpdate == this.originalCacheUpdate) {
			logger.warn("The coherence cache update implementation is set to use the default no-op implementation. No changes will be made to the cache.");
		}
	}

	@Override
	public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
		logger.trace("transactionBegin");
		super.transactionBegin(e, tx);
		if (logger.isDebugEnabled()) {
			logger.debug("Received begin tx event, numTx=" + numTxs + ", position=" + tx.getTranID());
		}
		return GGDataSource.Status.OK;
	}

	@Override
	public GGDataSource.Status operationAdded(DsEvent e, DsTransaction transaction, DsOperation operation) {
		logger.debug("operationAdded");
		super.operationAdded(e, transaction, operation);
		numOps++;

		// Tx and Op are wrapped fresh for each event from the raw transaction, the operation and
		// the current metadata and configuration.
		Tx tx = new Tx(transaction, getMetaData(), getConfig());
		TableMetaData tMeta = getMetaData().getTableMetaData(operation.getTableName());
		Op op = new Op(operation, tMeta, getConfig());

		if (logger.isDebugEnabled()) {
			logger.debug("  Received operation: table='" + op.getTableName() + "'" + ", pos=" + op.getPosition()
					+ " (total_ops= " + tx.getTotalOps() + ", buffered=" + tx.getSize() + ")" + ", ts="
					+ op.getTimestamp());
		}
		// Only operation mode applies the change at once; in other modes transactionCommit sends
		// it.
		if (isOperationMode())
			processOp(tx, op);
		return GGDataSource.Status.OK;
	}

	@Override
	public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction transaction) {
		logger.debug("transactionCommit");
		super.transactionCommit(e, transaction);

		numTxs++;
		Tx tx = new Tx(transaction, getMetaData(), getConfig());
		// In operation mode each op was already sent from operationAdded, so it is skipped here to
		// avoid applying it twice.
		if (!isOperationMode()) {
			for (Op op : tx) {
				processOp(tx, op);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("  Received commit event, tx #" + numTxs + ": " + ", pos=" + tx.getTranID() + " (total_ops= "
					+ tx.getTotalOps() + ", buffered=" + tx.getSize() + ")" + ", ts=" + tx.getTimestamp() + ")");
		}
		return GGDataSource.Status.OK;

	}

	/**
	 * The single point where changes reach the cache update implementation, used by both modes.
	 */
	private void processOp(Tx currentTx, Op op) {
		cacheUpdate.update(currentTx, op);
	}

	@Override
	public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
		logger.debug("metaDataChanged");
		super.metaDataChanged(e, meta);
		if (logger.isDebugEnabled())
			logger.debug("Received metadata event: " + e + "; current tables: " + meta.getTableNames().size());
		return GGDataSource.Status.OK;
	}

	@Override
	public void destroy() {
		logger.debug("destroy");
		if (logger.isDebugEnabled())
			logger.debug("Status: " + reportStatus());
		super.destroy();
	}

	/**
	 * Reports a standard handler status message.
	 */
	public String reportStatus() {
		logger.trace("reportStatus");
		// Produces text such as "Status report:   mode=op, transactions=3, operations=12".
		String s = "Status report:   mode=" + getMode() + ", transactions=" + numTxs + ", operations=" + numOps;
		return s;
	}

}
