package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsColumn;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.datasource.meta.TableName;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The same as MinXmlFormatter, but works directly on DsOperation and DsColumn
 * instead of the Tx/Op/Col adapters.
 * 
 * Writes an Operation or Transaction in minified form.
 * <p>
 * A transaction is wrapped in {@code <t>}; each operation is an {@code <o>}
 * element with the table name (t), op type (s), transaction state (i, operation
 * mode only), timestamp (d) and position (p). Each column is a {@code <c>}
 * element holding its before ({@code <b>} or {@code <bn/>}) and after
 * ({@code <a>} or {@code <an/>}) values.
 */
public class MinXmlFormatter2 extends DsFormatterAdapter {

	private final static Logger logger = LoggerFactory.getLogger(MinXmlFormatter2.class);

	private int initialCapacity = 100;
	private boolean useMetaData = true;
	
	/**
	 * Constructor
	 */
	public MinXmlFormatter2() {
		super(TxOpMode.tx); 
	}
	
	/**
	 * Constructor
	 */
	public MinXmlFormatter2(TxOpMode mode) {
		super(mode);
	}

	/**
	 * Initial size of StringBuilder encapsulating entire Tx or Op 
	 */
	public void setMsgSize(int initCapacity){
		this.initialCapacity = initCapacity;	
	}
	
	

	
	/**
	 * Format should use metadata by default.
	 * When meta is used, the column index is taken from the metadata supplied
	 * 
	 * @param b
	 */
	public void setUseMeta(boolean b) {
		this.useMetaData = b;
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(DsConfiguration conf, DsMetaData meta) {
		super.init(conf, meta);
	}
	


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter out) {
		//ignore
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter out) {
		// The guard keeps the trace message from being built when trace logging is off.
		if(logger.isTraceEnabled()){
			logger.trace("formatting tx: " + tx.getTranID().getString() 
					+ ", ops #" + tx.getSize());
		}
		
		StringBuilder sb = new StringBuilder(initialCapacity);
		sb.append("<t>");

		TableName prevTable = null;
		TableMetaData tMeta = null;
		
		for(DsOperation op : tx){
			
			// When metadata is not used, the table name and tMeta stay null, and indexes come from
			// column position.
			TableName currTable = useMetaData ? op.getTableName() : null;

			if(useMetaData){
				if ( ! (currTable.equals(prevTable) ) ){
					tMeta = dbMeta.getTableMetaData(currTable);
				}
			}
			
			
			// Logs the whole dbMeta and transaction to help find the missing table, then carries
			// on formatting the op.
			if(useMetaData && (tMeta == null) ){
				logger.error("Metadata is NULL on TABLE: '"
						+ currTable 
						+ "', using dbMetaData:" + EOL + dbMeta + EOL
						+ " => processing op's in tx:" + tx);
			}
			
			
			// In operation mode the visitor hands each operation to formatOp.
			if (!isOperationMode()) internalFormatOp(tx,op,tMeta, sb);
		}

		sb.append("</t>");
		out.println(sb.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter out) {
		//ignore
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter out) {

		StringBuilder sb = new StringBuilder(initialCapacity);
		internalFormatOp(tx,op,tMeta,sb);
		out.print(sb.toString()); 
	}
	
	
	/**
	 * Helper method to abstract style from operation writes
	 */
	private void internalFormatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb){
		sb.append("<o t='").
		   append(op.getTableName().getFullName() ).
		   append("' s='").
		   append(op.getOperationType().getCharID() );
		
		if (isOperationMode()) {
			sb.append("' i='").
			   append(op.getTxState());
		}
		
		sb.append("' d='").
		   append(op.getTimestampAsString()).
		   append("' p='").
		   append(op.getPosition()).
		   append("'>");
		
		// Position of the column in op order. It is used to fetch the column's metadata, so op
		// columns must follow the metadata column order.
		int cIndex = 0;
		
		for(DsColumn col : op.getColumns() ) {
			//sync the DsColumn index to the index used in TableMetaData
			internalFormatColumn(col, tMeta, cIndex++, sb);
		}
	
		sb.append("</o>");
	}


	/**
	 * Format a column's before/after columns, if exist
	 *
	 * @param col
	 * @param tMeta
	 * @param cIndex
	 * @param sb
	 */
	protected void internalFormatColumn(DsColumn col, TableMetaData tMeta, int cIndex, StringBuilder sb){
		DsColumn before = col.getBefore();
		DsColumn after  = col.getAfter();
		
		if( before != null || after != null){
			
			ColumnMetaData cMeta = (useMetaData && tMeta != null) ? tMeta.getColumnMetaData(cIndex) : null;
			
			// With metadata enabled and present, i holds the metadata's column index; otherwise it holds the
			// column's position in the op.
			int idx = (useMetaData && tMeta != null) ? cMeta.getIndex() : cIndex;
			
			if(logger.isTraceEnabled() ){
				logger.trace("lookup metadata? " + useMetaData + ",  colIndex=" + idx + ", colMeta=> " + cMeta);
			}
				
			sb.append("<c i='").
			   append(idx).
			   append("'>");
					
			// <bn/> marks an image that exists with a null value. An image that is absent writes
			// no element.
			if(before != null) {   //column may be missing
				if( before.isValueNull() ) {
					sb.append("<bn/>");
				} else {
					sb.append("<b><![CDATA[").
					   append(GenericXmlFormatter.escapeCdata(before.getValue())).
					   append("]]></b>");
				}
			}
			
			if(after != null){
				if( after.isValueNull() ) {
					sb.append("<an/>");
				} else {
					sb.append("<a><![CDATA[").
					   append(GenericXmlFormatter.escapeCdata(after.getValue())).
					   append("]]></a>");
				}
			}
					
			sb.append("</c>");
		}
	}

}
