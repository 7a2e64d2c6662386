package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;

import java.util.List;

/**
 * Defines the required methods for classes which determine
 * what Formatter to use for a transaction or operation.
 * 
 *
 *
 */
public interface FormatSelectionStrategy {
	
	/**
	 * Init configuration (typically used to load Formatters).
	 * @param conf data source configuration
	 * @param meta data source meta data
	 */
	public void init(DsConfiguration conf, DsMetaData meta);

	/**
	 * Set the default formatter.
	 * 
	 * @param formatter the default formatter.
	 */
	public void setDefault(DsFormatter formatter);
	
	/**
	 * Get the default formatter.
	 * @return the default formatter.
	 */
	public DsFormatter getDefault();
	
	/**
	 * Returns the Formatters in use by this format selection
	 * strategy, in no particular order.
	 * @return list of formatters
	 * @throws UnsupportedOperationException if the format selector
	 * is unable to return a list of formatters
	 */
	public List<DsFormatter> getFormatters() throws UnsupportedOperationException;
	
	/**
	 * Returns the Formatter determined by this strategy to be used for the give operation.
	 * @return the Formatter to use
	 * @throws UnsupportedOperationException if not an operation-level formatter
	 */
	public DsFormatter getFormatter(DsTransaction tx, DsOperation op, TableMetaData tMeta);

	/**
	 * Returns the Formatter determined by this strategy to be used for the given transaction.
	 * @return the Formatter to use
	 * @throws UnsupportedOperationException if not transaction-level formatter
	 */
	public DsFormatter getFormatter(DsTransaction tx, DsMetaData dbMeta);

}
