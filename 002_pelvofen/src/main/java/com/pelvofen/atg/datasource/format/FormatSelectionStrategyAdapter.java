package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;

import java.util.List;

/**
 * The <code>getFormatter( ... )</code> methods will throw
 * UnsupportedOperationException for Strategy functionality that
 * is not supported by a particular implementation.
 * 
 */
public class FormatSelectionStrategyAdapter implements FormatSelectionStrategy {

	/**
	 * Stored by init. getConfig and getMetaData return null until init has been called.
	 */
	private DsConfiguration conf;
	private DsMetaData meta;

	/**
	 * Typically used to load formatter(s).
	 * @param config the data source configuration
	 * @param metaData data source meta data
	 */
	@Override
	public void init(DsConfiguration config, DsMetaData metaData) {
		conf = config;
		meta = metaData;
	}

	protected DsConfiguration getConfig() {
		return conf;
	}

	protected DsMetaData getMetaData() {
		return meta;
	}

	/**
	 * @throws UnsupportedOperationException if not operation-level formatter
	 */
	@Override
	public DsFormatter getFormatter(DsTransaction tx, DsOperation op, TableMetaData tMeta) {
		// Subclasses override only the selection methods they support. The rest keep throwing
		// UnsupportedOperationException, so a strategy used for the wrong level fails on the first
		// call.
		throw new UnsupportedOperationException(
				"Selecting a formatting strategy based on operation is not supported.");
	}


	/**
	 * @throws UnsupportedOperationException if not transaction-level formatter
	 */
	@Override
	public DsFormatter getFormatter(DsTransaction tx, DsMetaData dbMeta) {
		throw new UnsupportedOperationException(
				"Selecting a formatting strategy based on transaction is not supported.");
	}

	@Override
	public void setDefault(DsFormatter formatter) {
		throw new UnsupportedOperationException( "Unable to set a default format for the strategy '"+this.getClass().getSimpleName()+"'");
	}

	@Override
	public DsFormatter getDefault() {
		// Throws rather than returning null, so a missing default surfaces immediately instead of
		// as a later NullPointerException.
		throw new UnsupportedOperationException( "No default strategy has been defined.");
	}

	@Override
	public List<DsFormatter> getFormatters() throws UnsupportedOperationException {
		throw new UnsupportedOperationException( "Unable to return the list of all available formatters.");
	}

}
