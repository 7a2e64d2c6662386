package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;

import java.io.PrintWriter;

/**
 * Defines formatting function for data source transactions and operations.
 * 
 *
 */
public interface DsFormatter {

	/**
	 * Initializes the formatter given the data source meta data
	 * @param meta data source meta data
	 */
	public void init(DsConfiguration conf, DsMetaData meta);

	/**
	 * 
	 * @param output the output to write to
	 */
	public void header(PrintWriter output);

	/**
	 * 
	 * @param output the output to write to
	 */
	public void footer(PrintWriter output);
	
	/**
	 * @return boolean true if header should be written by the header() method
	 */
	public boolean useHeader();
		
	/**
	 * 
	 * @return boolean true if footer should be written by the footer() method
	 */
	public boolean useFooter();

	/**
	 * Sets whether output should include a footer.
	 */
	public void setUseFooter(boolean use);
	
	/**
	 * Sets whether output should include a header.
	 */
	public void setUseHeader(boolean use);

	/**
	 * Sets whether commit timestamps should be converted.
	 * @param convert
	 */
	public void setConvertTimeZone(boolean convert);

	/**
	 * 
	 * @param tz converted timezone id (e.g. UTC or GMT-8)
	 */
	public void setTargetTimeZone(String tz);

	/**
	 * 
	 * @param tz current timezone id (e.g. UTC or GMT-8)
	 */
	public void setSourceTimeZone(String tz);

	/**
	 * Called after changing into a transaction
	 * @param tx
	 * @param dbMeta
	 * @param output
	 */
	public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output);

	/**
	 * Formats/writes all informations about a transaction
	 * @param tx the transaction
	 * @param dbMeta the meta information about the data source containing table information
	 * @param output the output to write to
	 */
	public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output);

	/**
	 * Called after changing out of a transaction
	 * @param tx
	 * @param dbMeta
	 * @param output
	 */
	public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output);

  /**
   * Returns whether this formatter is operating as an operation formatter or a transaction formatter.
   * @return operation mode
   */
	public boolean isOperationMode();

	/**
	 * Set the formatter to operate in operation mode or transaction mode.
	 * 	
	 * @param useOpMode operation mode
	 */
	public void setOperationMode(boolean useOpMode);

	/**
	 * Set the formatter to operate in operation mode or transaction mode.
	 * 	
	 * @param mode operation mode
	 */
	public void setMode(TxOpMode mode);
	
	/**
	 * Returns whether this formatter is operating as an operation formatter or a transaction formatter.
	 * @return operation mode
	 */
	public TxOpMode getMode(); 

	/**
	 * Formats/writes all informations about a transaction operation
	 * @param tx the transaction holding the operation
	 * @param op the operation to write
	 * @param tMeta the meta information about the table associated with the operation
	 * @param output the output to write to
	 */
	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output);
	
	/**
	 * Returns information about the Formatter class and any relevant information 
	 * which determined or impacted the selection outcome.
	 * 
	 * @return class name + any relevant information about the selection outcome
	 */
	public String getDescription();

}
