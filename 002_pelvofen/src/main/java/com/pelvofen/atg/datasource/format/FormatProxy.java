/*
 * Forwards every formatting callback to a formatter that a FormatSelectionStrategy picks per call.
 * beginTx, formatTx and endTx use the strategy's transaction-level lookup, and formatOp uses the
 * operation-level lookup. A strategy that keeps FormatSelectionStrategyAdapter's defaults throws
 * UnsupportedOperationException for a level it does not support. The strategy should be set before
 * init, because init passes the configuration and metadata on to it.
 */
package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around formatter. A selector can be used to determine the format
 * on a per table and/or op type basis.
 * 
 *
 */
public class FormatProxy extends DsFormatterAdapter {
	
	private static final Logger logger = LoggerFactory.getLogger(FormatProxy.class);

	private FormatSelectionStrategy selector = null;
	
	private boolean isInitialized = false;
	
	public FormatProxy() {
		this(TxOpMode.op, null);
	}
	
	public FormatProxy(TxOpMode mode) {
		this(mode, null);
	}
	
	public FormatProxy(FormatSelectionStrategy strategy) {
		this(TxOpMode.op, strategy);
	}
	
	public FormatProxy(TxOpMode mode, FormatSelectionStrategy strategy) {
		super(mode);
		setStrategy(strategy);
	}

	@Override
	public void init(DsConfiguration conf, DsMetaData meta) {
		super.init(conf, meta);
		if (selector != null) {
			// isInitialized becomes true only if a strategy exists when init runs. A strategy set
			// later stays uninitialised, and getStrategy logs an error.
			isInitialized = true;
			logger.debug("initializing formatter strategy: " + selector.getClass().getName());
			selector.init(conf, meta);
		} else {
			logger.warn("Formatter strategy has not been set, can not initialize formatters proxied by " + this.getClass().getName());
		}
	}

	public final void setStrategy(FormatSelectionStrategy strategy) {
		this.selector = strategy;
	}
	
	public final FormatSelectionStrategy getStrategy() {
		if( !isInitialized) 
			logger.error("Formatter has not been initialized: " + this.getClass().getName() +
						"; delegating to: "+selector);
		return this.selector;
	}
	
	private DsFormatter getFmt(DsTransaction tx, DsOperation op, TableMetaData tMeta) {
		// Requires a strategy to have been set. The chosen formatter can differ for each call, for
		// example by table or operation type.
		DsFormatter f = selector.getFormatter(tx, op, tMeta);
		return f;
	}

	private DsFormatter getFmt(DsTransaction tx, DsMetaData dbMeta) {
		return selector.getFormatter(tx, dbMeta);
	}

	@Override
	public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		getFmt(tx, dbMeta).beginTx(tx, dbMeta, output);
	}

	@Override
	public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		getFmt(tx, dbMeta).formatTx(tx, dbMeta, output);
	}

	@Override
	public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		getFmt(tx, dbMeta).endTx(tx, dbMeta, output);
	}

	@Override
	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output) {
		getFmt(tx, op, tMeta).formatOp(tx, op, tMeta, output);
	}
	
	/* (non-Javadoc)
	 * @see com.pelvofen.atg.datasource.format.DsFormatter#getDescription()
	 */
	@Override
	public String getDescription() {
		// Goes through getStrategy, so a proxy that was never initialised logs an error here but
		// still returns the description.
		return "Formatter proxying to class '"+getStrategy().getClass().getName()+"'";
	}	
}
