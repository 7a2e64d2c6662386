/*
 * Formats replicated transactions as Logdump-style text. header and footer frame the run with one
 * line per schema name. beginTx, formatTx and endTx each write one line. formatOp sends every
 * operation to a detailed or a condensed layout, chosen by the doSummary flag. The detailed layout
 * prints each column image as hex plus name and value. The condensed layout delegates to PrintRec,
 * which reads doBinaryLen and doCamelCaseOpType through its outer reference and gets doIndent as
 * an argument.
 */
package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsColumn;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.TxState;
import com.pelvofen.atg.datasource.adapt.Col;
import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.util.Convert;

import java.io.PrintWriter;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intended to mimic GoldenGate Logdump output. Operations are written either
 * as a detailed dump (hex and text value per column) or, in summary mode, as
 * one condensed line per before/after image.
 */
public class LogdumpFormatter extends DsFormatterAdapter {

	/**
	 * Used by PrintRec to warn when an operation carries a transaction indicator that the summary
	 * switch does not handle.
	 */
	private final static Logger logger = LoggerFactory
			.getLogger(LogdumpFormatter.class);

	/**
	 * Passed to PrintRec, where it picks the indicator prefixes with extra leading spaces instead
	 * of the flush-left ones.
	 */
	protected boolean doIndent = true;
	/**
	 * Read on every formatOp call, so changing it switches the layout for later operations only.
	 */
	protected boolean doSummary = false;
	/**
	 * In summary mode, Len sums the binary byte array lengths instead of the string value lengths.
	 */
	protected boolean doBinaryLen = false;
	/**
	 * Applies only to operation types that getOperationType does not map to a fixed display name.
	 */
	protected boolean doCamelCaseOpType = true;
	

	/**
	 * Constructor
	 */
	public LogdumpFormatter() {
		// Runs the formatter in operation mode, so formatOp receives the individual operations.
		super(TxOpMode.op);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(DsConfiguration conf, DsMetaData meta) {
		super.init(conf, meta);
	}
	
	
	// ----------------------------------------------------
	// Configurable FORMATTING behavior below
	// -----------------------------------------------------
	
	public void setSummary(boolean b){
		doSummary = b;
	}
	
	public void setIndent(boolean b){
		doIndent = b;
	}
	
	public void setBinaryLength(boolean b){
		doBinaryLen = b;
	}
	
	public void setCamelCaseOpType(boolean b){
		doCamelCaseOpType = b;
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void header(PrintWriter output) {
		output.write("=====Begin===========" + EOL);
		output.write("Output for data sources: " + EOL);
		for(String s : getMetaData().getSchemaNames()){
			output.write("  schema: " + s + EOL);	
		}
		output.write("=======================" + EOL);
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void footer(PrintWriter output) {
		output.write("=====End===============" + EOL);
		// The footer is the last write of a run, so it flushes; the header relies on later writes
		// or this flush.
		output.flush();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		// EOL is appended through %s rather than %n, so line endings follow the inherited EOL
		// value and not the platform default.
		output.printf("Begin TX='%s' TranID=%s%s", 
				tx.getTransactionBeginTime(),
				tx.getTranID(),
				EOL);
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		output.printf("Operations=%d  Commit='%s'%s", 
				tx.getSize(),
				tx.getTimestampAsString(),
				EOL);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		output.printf("Commit TranID='%s'%s", 
				tx.getTranID(),
				EOL);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta,
			PrintWriter output) {
		if(doSummary){
			formatOpSummary(tx, op, tMeta, output);
		} else {
			formatOpSimple(tx,op,tMeta,output);
		}
	}

	/* (non-Javadoc)
	 * Prints the before and/or after image of each column, with its hex encoding.
	 */
	protected void formatOpSimple(DsTransaction tx, 
			                DsOperation o,
					        TableMetaData tMeta,
					        PrintWriter output) {
	
		// The Op adapter combines the operation, table metadata and configuration to expose seqno,
		// RBA, position and timestamp.
		Op op = new Op(o, tMeta, getConfig());

		String opType   = op.getOperationType().toString();
		long   seqno    = op.getSeqno();
		long   rba      = op.getRba();
		
		output.printf("Name: '%s' %s Pos: %s (SeqNo: %d RBA: %d) %s%s--------------------------------%s",
				op.getTableName().getFullName(),
				opType,
				op.getPosition(),
				seqno, rba,
				op.getTimestamp(),
				EOL, EOL);
		
		
		int colNum = 0;
		for (DsColumn col : op.getColumns() ) {
			// Without table metadata no column lines are printed, only the name line and the two
			// separators; the check sits inside the loop, so an operation with no columns never
			// reaches it.
			if (tMeta == null) {
				break;
			}
			// Column metadata is matched by position, so the operation's columns must be in the
			// same order as the table metadata.
			ColumnMetaData cMeta =  tMeta.getColumnMetaData(colNum++);
			boolean        hasBefore  = col.hasBeforeValue();
			boolean        hasAfter   = col.hasAfterValue();
			
			if(hasBefore){  // Only print if exists
				String beforeVal = col.getBeforeValue();
				// The BEFORE:/AFTER: labels appear only when a column has both images; a column
				// with a single image gets one unlabeled line.
				if(hasAfter) output.printf("BEFORE:%s",EOL);
				// getBytes uses the platform default charset. The hex is left-justified in a
				// 40-character field, so "AB" prints as 4142 padded with spaces, while longer hex
				// pushes the column name to the right.
				char[] carr = Hex.encodeHex(beforeVal.getBytes());
				output.printf("%-40s | %s = '%s'%s", new String(carr), cMeta.getColumnName(), beforeVal, EOL);
			}
			if(hasAfter){ // Only print if exists
				String afterVal  = col.getAfterValue();
				if(hasBefore) output.printf("AFTER:%s",EOL);
				char[] carr = Hex.encodeHex(afterVal.getBytes());
				output.printf("%-40s | %s = '%s'%s", new String(carr), cMeta.getColumnName(), afterVal, EOL);
			}
			
		} // end for columns
		output.printf("--------------------------------%s", EOL);
		
		
	}


	

	/**
	 * 
	 * Writes an Operation in "summary"/condensed form.
	 *
	 * @param out
	 */
	protected void formatOpSummary(DsTransaction tx, 
							DsOperation o, 
							TableMetaData tMeta,
							PrintWriter out) {
		Op op = new Op(o, tMeta, getConfig());
		int colNum = 0;
		
		
		// PrintRec builds all its text in its constructor, and the writer is flushed after each
		// condensed operation.
		out.write(new PrintRec(this, op, doIndent).getText());
		out.flush();
		
		
	}
	

	 
	/**
	 * Builds one line for the before image and one for the after image of a single operation, each
	 * only if at least one column has that image.
	 */
	static
	class PrintRec {
		String line = "";
		final LogdumpFormatter outer;
		
		public PrintRec(LogdumpFormatter outer, Op o, boolean doIndent) {
			this.outer = outer;
			String tableName = o.getTableName().getFullName();
			String opTypeStr = getOperationType(o.getOperationType());
			TxState txInd = o.getTxState();
			String beforeInd = "B(x42)";
			String afterInd = "A(x41)";
			String timeStampStrTmp = o.getTimestamp();
			StringBuilder timeStampStrBld = new StringBuilder( timeStampStrTmp );
			// The insert at 23 must come before the insert at 10, because the earlier insert would
			// shift later positions; the timestamp needs at least 23 characters. For example, a
			// value like 2013-01-02 10:11:12.123456 becomes 2013/01/02 \t 10:11:12.123.456.
			timeStampStrBld.insert(23,".");
			timeStampStrBld.insert(10," \t");  //insert tab-delimeter in ts
			// Indexes 4 and 7 lie before index 10, so the tab insertion does not move them.
			timeStampStrBld.setCharAt(4,'/');   //replace '-' with '/'
			timeStampStrBld.setCharAt(7,'/');   //replace '-' with '/'
			String timeStampStr = timeStampStrBld.toString();
			
			boolean hasBefore = false;
			boolean hasAfter = false;
			int lenA_bin = 0;
			int lenB_bin = 0;
			int lenA_str = 0;
			int lenB_str = 0;
			int lenA = 0;
			int lenB = 0;
			
			// The indicator prefixes differ only in leading spaces when indented.
			String txBEGIN  = doIndent ? "  (x00) \t " : "(x00) \t ";
			String txMIDDLE = doIndent ? "    (x01) \t " : "(x01) \t ";
			String txEND    = doIndent ? "  (x02) \t "   : "(x02) \t ";
			String txWHOLE  = doIndent ?  " (x03) \t "   :  "(x03) \t ";
			String txUNSET  = doIndent ?  " (x??) \t "   :  "(x??) \t ";
			
			long seqno = o.getSeqno();
			long rba = o.getRba();
				
		
			// Determine col "presence" string
			// Binary Length
			// String Length
			for(Col c : o){
				if( c.hasBefore() ){
					hasBefore = true;
					lenB_str += c.getBeforeValue().length();
	
					if(c.getBefore().getBinary()  != null) {
						lenB_bin += c.getBefore().getBinary().length;
					}
				}
				if( c.hasAfter() ){
					hasAfter = true;
					lenA_str += c.getAfterValue().length();
					
					if( c.getAfter().hasBinaryValue() ) {
						lenA_bin += c.getAfter().getBinary().length;
					}
				}			
			}
	
			String txIndStr_B = txUNSET;
			String txIndStr_A = txUNSET;
			
			// When an operation has both images, the indicator is split across the two lines; for
			// example, WHOLE gives x00 on the B line and x02 on the A line. An operation with a
			// single image keeps its own state code. An unknown state leaves (x??) and logs a
			// warning.
			switch(txInd){
			case BEGIN:  
				if(hasBefore && hasAfter){
					txIndStr_B = txBEGIN;  txIndStr_A = txMIDDLE;
	
				} else if(hasBefore){
					txIndStr_B = txBEGIN;
					
				} else if(hasAfter){
					txIndStr_A = txBEGIN;
				}
				break;
			
			case MIDDLE: 
				if(hasBefore && hasAfter){
					txIndStr_B = txMIDDLE;  txIndStr_A = txMIDDLE;
	
				} else if(hasBefore){
					txIndStr_B = txMIDDLE;
					
				} else if(hasAfter){
					txIndStr_A = txMIDDLE;
				}
				break;
	
			case END: 
				if(hasBefore && hasAfter){
					txIndStr_B = txMIDDLE;  txIndStr_A = txEND;
	
				} else if(hasBefore){
					txIndStr_B = txEND;
					
				} else if(hasAfter){
					txIndStr_A = txEND;
				}
				break;
	
			case WHOLE: 
				if(hasBefore && hasAfter){
					txIndStr_B = txBEGIN;  txIndStr_A = txEND;
	
				} else if(hasBefore){
					txIndStr_B = txWHOLE;
					
				} else if(hasAfter){
					txIndStr_A = txWHOLE;
				}
				break;
			
			default:
				logger.warn("Unknown transaction indicator type: {} (seqno={}, rba={})",
						txInd, seqno, rba);
				break;
			}
			
			
			// General GG Layout:
			// TransInd	 \t RecCode \t Timestamp \t OperationType \t "Len" \t len \t "RBA" \t rba \t FullyQualTableName
			if(hasBefore){
				// For example, after values "AB" and "C" give Len 3 in string mode.
				lenB = outer.doBinaryLen ? lenB_bin : lenB_str;
	
				line += txIndStr_B + 
						beforeInd + " \t " +
						timeStampStr + " \t " +
						opTypeStr + " \t " +
						"Len " + lenB + " \t " + 
						"RBA " + rba + " \t " +
						tableName +
						outer.EOL;
			}
			
			if(hasAfter){
				lenA = outer.doBinaryLen ? lenA_bin : lenA_str;
				
				line += txIndStr_A +  // basically static except for ts
						afterInd + " \t " +
						timeStampStr + " \t " +
						opTypeStr + " \t " +
						"Len " + lenA + " \t " + 
						"RBA " + rba + " \t " +
						tableName +
						outer.EOL;
			}
		}
		
		
		/**
		 * Maps five operation types to fixed Logdump names; all others are derived from the enum
		 * name.
		 */
		private final String getOperationType(DsOperation.OpType t){
			String ret;
			switch(t){
			case DO_DELETE:     ret = "Delete";  break;
			case DO_INSERT:     ret = "Insert";  break;
			case DO_UPDATE_FIELDCOMP:  ret = "FieldComp";  break;
			case DO_UPDATE_FIELDCOMP_PK:  ret = "GGSPKUpdate";  break;
			case DO_LOB:        ret = "LargeObject";  break;
			default: 		
				// Example: with doCamelCaseOpType set, the enum name goes through
				// Convert.toCamelCase; otherwise it prints unchanged.
				ret = outer.doCamelCaseOpType ? Convert.toCamelCase( t.toString() )  : t.toString() ;
			}
			return ret;
		}
		
	
		
		String getText(){
			return line;
		}
		
	}
	
}
