package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsColumn;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.datasource.meta.TableName;

import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes transactions in a "dbStream" XML format.
 * 
 * <p><b>FORMAT</b>
 * <pre><code> 
 *<dbStream xmlns:xsi="..." xsi:noNamespaceSchemaLocation="..." environment="...">
 * <tran eventId="...">
 *   <insert schema="Table1">
 *     <values>                                           (<== no before images)
 *        <cell name="ID" type="NUMBER"><![CDATA[42]]></cell>
 *     </values>
 *   </insert>
 *   <update schema="Table1">
 *     <values>    (<== new aka after images)
 *      ...          
 *     </values>
 *     <oldValues>
 *      ...          
 *     </oldValues>
 *   </update>
 * </tran>
 * </dbStream>
   </code></pre>
 */
public class SSGAFormat extends GenericXmlFormatter {

	private final static Logger logger = LoggerFactory.getLogger(SSGAFormat.class);
	
	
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
	public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		List<DsOperation> ops = tx.getOperations();
		int numOps = ops.size();
		// For an empty transaction, the transaction ID stands in for both positions.
		String startPos = numOps > 0 ? ops.get(0).getPosition() : tx.getTranID().toString();
		String endPos   = numOps > 0 ? ops.get(numOps-1).getPosition() : startPos;
		
		
		StringBuilder sb = new StringBuilder();
		
		// The dbStream element and its attributes are fixed text and do not depend on
		// configuration.
		sb.append("<dbStream "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:noNamespaceSchemaLocation=\"http://localhost:8080/RepraWebApp/dtds/dbeventstream.xsd\" "
				+ "environment=\"sample_repconnector.sampleQueue\">\n");
	
		sb.append("  <tran eventId=\""
					+ tx.getTranID() + "\">"
					+ "\n");
		
		TableName prevTable = null;
		TableMetaData tMeta = null;
		
		int dup = 0;
		DsOperation prevOp = null;
		
		for (DsOperation op : tx.getOperations()) {
			TableName currTable = op.getTableName();
			// The metadata is reused when the op's table equals prevTable; otherwise it is fetched
			// from dbMeta.
			tMeta = currTable.equals(prevTable) ? tMeta : dbMeta.getTableMetaData(currTable);
		
			DsOperation.OpType opType = op.getOperationType();

			//Whenever a delete is encountered, reset the previous op.
			//This will prevent cases like insert/delete from being suppressed.
			if(opType.isDelete()){
				prevOp = null;
			}
			// When an insert or update is followed by an update of the same row, the later update
			// is skipped and prevOp is cleared, so the op after it is not compared.
			if(prevOp != null && currTable.equals(prevOp.getTableName()) && sameRow(prevOp, op, tMeta)){
				DsOperation.OpType prevOpType = prevOp.getOperationType();
				
				// An insert or update followed by an update?
				if( ( prevOpType.isInsert() && opType.isUpdate() ) ||
					( prevOpType.isUpdate() && opType.isUpdate() ) ){
	
					//when dup (i.e. Insert then Update), suppress the op and stop checking for more dupes
					prevOp = null;
					continue;
				}
			}
			//Non-suppressed op; in operation mode the visitor hands each operation to formatOp
			if (!isOperationMode()) internalFormatOp(tx,op,tMeta,sb);
			prevOp = op;
		}
		
		output.print(sb.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		// These closing lines are written by endTx, separately from the text built in formatTx.
		output.println("  </tran>\n</dbStream>");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta,
			PrintWriter output) {
		StringBuilder sb = new StringBuilder();
		internalFormatOp(tx,op,tMeta,sb);
		output.print(sb.toString());
	}
	
	
	/**
	 * True if the before image of op (or, without one, the after image of a key column)
	 * matches the after image of prevOp on every column where both images are present.
	 */
	private static boolean sameRow(DsOperation prevOp, DsOperation op, TableMetaData tMeta) {
		for (int c = 0; c < op.getNumColumns() && c < prevOp.getNumColumns(); c++) {
			DsColumn prevCol = prevOp.getColumn(c);
			DsColumn currCol = op.getColumn(c);
			ColumnMetaData cMeta = (tMeta == null) ? null : tMeta.getColumnMetaData(c);
			DsColumn currImg = currCol.getBefore() != null ? currCol.getBefore()
					: (cMeta != null && cMeta.isKeyCol()) ? currCol.getAfter() : null;
			if (currImg != null && prevCol.getAfter() != null
					&& !Objects.equals(currImg.getValue(), prevCol.getAfterValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Actual call to format a single op
	 */
	private void internalFormatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		
		DsOperation.OpType opType = op.getOperationType();
		// The element name is the lower-cased op type name, and schema holds the table's original
		// short name.
		sb.append("  <" + op.getOperationType().toString().toLowerCase() 
				+ " schema=\"" + op.getTableName().getOriginalShortName() + "\">"
				+ "\n");
		
		
		int c;
		// Inserts get only <values>, deletes only <oldValues>, and updates get both. Columns are
		// paired with metadata by position; without tMeta no column is written.
		if( !opType.isDelete() ){  // true if op has "after" columns
			sb.append("    <values>\n");
			
			for(c = 0; tMeta != null && c < op.getNumColumns(); c++){ 
				formatColumn( op.getColumn(c), tMeta.getColumnMetaData(c), false, sb);
			}
		
			sb.append("    </values>\n");
		}
	
		if( !opType.isInsert() ){ //true if op has "before" columns
			sb.append("    <oldValues>\n");
			
			for(c = 0; tMeta != null && c < op.getNumColumns(); c++){
				formatColumn( op.getColumn(c), tMeta.getColumnMetaData(c), true, sb);
			}
	
			sb.append("    </oldValues>\n");
		}
		sb.append("  </" + opType.toString().toLowerCase() + ">\n");
	}

	/**
	 *   <cell name="FIRSTNAME" 
	 *         type="VARCHAR2"
	 *         >
	 *         (some string value)
	 *   </cell>
	 * 
	 * @param col
	 * @param meta
	 * @param old true for the before image (oldValues), false for the after image (values)
	 * @param sb
	 */
	protected void formatColumn(DsColumn col, ColumnMetaData meta, boolean old, StringBuilder sb) {
		DsColumn before = col.getBefore();
		DsColumn after  = col.getAfter();
		
		// Columns with neither image write no cell. A cell carries the original column name and
		// data type but no index.
		if( before != null || after != null){
			sb.append("    <cell name=\"" + meta.getOriginalColumnName()
				+ "\" type=\""  + meta.getDataType()    // varchar2, number, char, ect
				+ "\""         //there is _no_ 'i="val"' attribute
				+ ">"
				+ "<![CDATA[" + escapeCdata(old ? col.getBeforeValue() : col.getAfterValue()) + "]]>"
				+ "</cell>" + "\n");
		}
	}

	

	
}
