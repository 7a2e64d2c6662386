package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsColumn;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.adapt.Col;
import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes an Operation or Transaction in minified form.
 * <p>
 * A transaction is wrapped in {@code <t>}; each operation is an {@code <o>}
 * element with the table name (t), op type (s), transaction state (i, operation
 * mode only), timestamp (d) and position (p). Each column is a {@code <c>}
 * element holding its before ({@code <b>} or {@code <bn/>}) and after
 * ({@code <a>} or {@code <an/>}) values.
 */
public class MinXmlFormatter extends DsFormatterAdapter {

	private final static Logger logger = LoggerFactory.getLogger(MinXmlFormatter.class);

	/**
	 * Only a starting size for the StringBuilder; it grows as needed.
	 */
	private int initialCapacity = 100;
	
	//example non-static "property"
	private String someProperty = "some default value";
	public void setSomeProperty(String s){
		someProperty = s;
	}
	
	/**
	 * Constructor
	 */
	public MinXmlFormatter() {
		// The default is transaction mode: formatTx writes a whole transaction as one line.
		super(TxOpMode.tx); 
	}
	
	/**
	 * Constructor
	 */
	public MinXmlFormatter(TxOpMode mode) {
		super(mode);
	}

	/**
	 * Initial size of StringBuilder encapsulating entire Tx or Op 
	 */
	public void setMsgSize(int initCapacity){
		this.initialCapacity = initCapacity;	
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
	public void formatTx(DsTransaction transaction, DsMetaData dbMeta, PrintWriter out) {
		Tx tx = new Tx(transaction, dbMeta, this.getConfig() );
		StringBuilder sb = new StringBuilder(initialCapacity);
		sb.append("<t>");

		for(Op op : tx){
			// In operation mode the visitor hands each operation to formatOp.
			if (!isOperationMode()) internalFormatOp(op, sb);
		}

		sb.append("</t>");
		// println ends each transaction with a line separator. formatOp uses print, so consecutive
		// ops are written with nothing between them.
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
	public void formatOp(DsTransaction transaction, DsOperation operation, TableMetaData tMeta, PrintWriter out) {

		Op op = new Op(operation, tMeta, this.getConfig() );
		
		StringBuilder sb = new StringBuilder(initialCapacity);
		internalFormatOp(op, sb);
		out.print(sb.toString()); 
	}
	
	
	/**
	 * Helper method to abstract style from operation writes
	 */
	private void internalFormatOp(Op op, StringBuilder sb){
		sb.append("<o t='").
		   append(op.getTableName().getFullName() ).
		   append("' s='").
		   append(op.getOpType().charID() );
		
		// The transaction state attribute is written only in operation mode.
		if (isOperationMode()) {
			sb.append("' i='").
			   append(op.getTxState());
		}
		
		sb.append("' d='").
		   append(op.getTimestamp()).
		   append("' p='").
		   append(op.getPosition()).
		   append("'>");
		
		for(Col col : op ) {	
			internalFormatColumn(col, sb);
		}
	
		sb.append("</o>");
	}


	/**
	 * Format a column's before/after columns, if exist
	 *
	 * @param col
	 * @param sb
	 */
	protected void internalFormatColumn(Col col, StringBuilder sb){
		DsColumn before = col.getBefore();
		DsColumn after  = col.getAfter();
		
		// A column with neither image writes no <c> element, so the i values in an <o> can skip
		// numbers.
		if( before != null || after != null){
		sb.append("<c i='").
		   append(col.getIndex()).
		   append("'>");
				
		if(before != null) {   //column may be missing
			// <bn/> means the before image exists with a null value. An image that is absent
			// writes no element at all.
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
