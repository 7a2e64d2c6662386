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
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one line per operation: the selected meta-columns first, then the data columns, each
 * separated by delim, then EOL. Built in operation mode (TxOpMode.op).
 */
public class FixedFormatter extends DsFormatterAdapter {
	private static final Logger logger = LoggerFactory.getLogger(FixedFormatter.class);
	private boolean includeBefores = false;
	private boolean includeColumnNames = false;

	// values
	private boolean fixedLength = false;
	private String delim = ",";
	private String leftQuote = "\"";
	private String rightQuote = "\"";
	/**
	 * This is a String.format flag: "-" pads on the right (left-justified); "" pads on the left
	 * (right-justified). See setJustify.
	 */
	private String flags = "-";
	private String opCodeDEL = "D";
	private String opCodeINS = "I";
	private String opCodeUPD = "U";
	private String opCodeOther = "Z";
	private String colMissingChar = "";
	private String colNullChar = "";
	private String colValueChar = "";
	private String txBEGIN = "B";
	private String txMIDDLE = "M";
	private String txEND = "E";
	private String txWHOLE = "W";



	/**
	 * Per-operation state. beginTx and formatOp overwrite it, and the getters in metaOpts read it
	 * while each record is written.
	 */
	private String position;
	private String opCode;
	private int opCount;
	private String txind;
	private TableName tbl;
	private String timestamp;



	/**
	 * Helper for grabbing a value, to help eliminate the massive switch.
	 */
	private static class GetOpt {
		/**
		 * Every MetaCols value is given an override in the constructor, so this default is reached
		 * only if an entry is added without one.
		 */
		public String get() {
			throw new UnsupportedOperationException("Option must be specified.");
		}
	}

	// what meta-data pieces are returned, and how
	private final LinkedHashMap<MetaCols, GetOpt> metaOpts = new LinkedHashMap<>();
	public FixedFormatter() {
		super(TxOpMode.op);
		metaOpts.put(MetaCols.POSITION, new GetOpt() {
			@Override
			public String get() {
				return position;
			}
		});
		metaOpts.put(MetaCols.OPCODE, new GetOpt() {
			@Override
			public String get() {
				return opCode;
			}
		});
		metaOpts.put(MetaCols.TXIND, new GetOpt() {
			@Override
			public String get() {
				return txind;
			}
		});
		metaOpts.put(MetaCols.OPCOUNT, new GetOpt() {
			@Override
			public String get() {
				return Integer.toString(opCount);
			}
		});
		metaOpts.put(MetaCols.TIMESTAMP, new GetOpt() {
			@Override
			public String get() {
				return timestamp;
			}
		});
		// The CATALOG, SCHEMA, TABLEONLY and TABLE getters dereference tbl. beginTx sets tbl to
		// null, so these getters are only usable after formatOp has set it.
		metaOpts.put(MetaCols.CATALOG, new GetOpt() {
			@Override
			public String get() {
				return tbl.getCatalogName();
			}
		});
		metaOpts.put(MetaCols.SCHEMA, new GetOpt() {
			@Override
			public String get() {
				return tbl.getSchemaName();
			}
		});
		metaOpts.put(MetaCols.TABLEONLY, new GetOpt() {
			@Override
			public String get() {
				return tbl.getShortName();
			}
		});
		metaOpts.put(MetaCols.TABLE, new GetOpt() {
			@Override
			public String get() {
				return tbl.getFullName();
			}
		});
		// Default meta-columns are opcode, then table. This call must come after every metaOpts
		// entry is registered, because setMetaCols looks the getters up there.
		setAllMetaCols(MetaCols.OPCODE, MetaCols.TABLE);
	}



	@Override
	public void init(DsConfiguration conf, DsMetaData meta) {
		super.init(conf, meta);
	}

	public void setFixedLength(boolean enabled) {
		logger.debug("setFixedLength" + enabled);
		fixedLength = enabled;
	}

	public void setIncludeColumnNames(boolean enabled) {
		logger.debug("setIncludeColumnNames" + enabled);
		includeColumnNames = enabled;
	}

	public void setIncludeBefores(boolean enabled) {
		logger.debug("setIncludeBefores" + enabled);
		includeBefores = enabled;
	}

	/**
	 * To set the markers for different column values - null, missing, or
	 * present. Specify as a comma-delimited list in the order null, missing,
	 * present; each value is trimmed. A null or empty list resets all markers
	 * to the empty string.
	 * 
	 * @param codes
	 *            - comma delimited list for null, missing, present states
	 */
	public void setColumnValueCodes(String codes) {
		// "N, M, P" sets null "N", missing "M", present "P". Exactly three entries are required.
		// String.split drops trailing empty entries, so "N,M," yields two entries and is rejected.
		if (codes != null && codes.length() != 0) {
			String[] list = codes.split(",");
			if (list.length != 3)
				throw new ConfigException(
						"Setting column 'code' values limited to three values, for Null, Missing, and Present values.");
			setNullColumnChar(list[0].trim());
			setMissingColumnChar(list[1].trim());
			setPresentColumnChar(list[2].trim());
		} else {
			setNullColumnChar("");
			setMissingColumnChar("");
			setPresentColumnChar("");
		}
	}

	/**
	 * Exported-colCodes accessor. Returns a comma-delimited list of values
	 * using to specify null, missing and present columns. The order of columns
	 * is null, missing, present.
	 * 
	 * @return null, missing, and present states
	 */
	public String getColumnValueCodes() {
		return colNullChar + "," + colMissingChar + "," + colValueChar;
	}

	/**
	 * Column-value used to designate missing columns.
	 * 
	 * @param value
	 *            - presence of column value
	 */
	public void setMissingColumnChar(String value) {
		colMissingChar = value;
	}

	/**
	 * Column-value code for present column values.
	 * 
	 * @param value
	 *            - present column value
	 */
	public void setPresentColumnChar(String value) {
		colValueChar = value;
	}

	/**
	 * Column-value code for a null column value.
	 * 
	 * @param value
	 *            - null column value
	 */
	public void setNullColumnChar(String value) {
		colNullChar = value;
	}

	/**
	 * To set the begin-of-transaction marker, show in the operation's
	 * transaction indicator field.
	 * 
	 * @param value
	 *            - begin-of-transaction mark
	 */
	public void setBeginTxChar(String value) {
		txBEGIN = value;
	}

	/**
	 * To set the middle-of-transaction marker, show in the operation's
	 * transaction indicator field.
	 * 
	 * @param value
	 *            - middle-of-transaction marker
	 */
	public void setMiddleTxChar(String value) {
		txMIDDLE = value;
	}

	/**
	 * To set the end-of-transaction marker, show in the operation's transaction
	 * indicator field.
	 * 
	 * @param value
	 *            - end-of-transaction marker
	 */
	public void setEndTxChar(String value) {
		txEND = value;
	}

	/**
	 * To set the whole-transaction marker, show in the operation's transaction
	 * indicator field.
	 * 
	 * @param value
	 *            - whole-transaction marker
	 */
	public void setWholeTxChar(String value) {
		txWHOLE = value;
	}

	/**
	 * To set the insert operation type marker character, shown in the
	 * operation's 'operation code' field.
	 * 
	 * @param value
	 *            - insert marker
	 */
	public void setInsertChar(String value) {
		opCodeINS = value;
	}

	/**
	 * To set the update operation type marker character, shown in the
	 * operation's 'operation code' field.
	 * 
	 * @param value
	 *            - update marker
	 */
	public void setUpdateChar(String value) {
		opCodeUPD = value;
	}

	/**
	 * To set the delete operation type marker character, shown in the
	 * operation's 'operation code' field.
	 * 
	 * @param value
	 *            - delete marker
	 */
	public void setDeleteChar(String value) {
		opCodeDEL = value;
	}

	/**
	 * To set the field delimiter as a string of characters.
	 * 
	 * @param value
	 *            - unicode string representation of delimiter
	 */
	public void setDelim(String value) {
		logger.debug("setDelim" + value);
		delim = value;
	}

	/**
	 * Left or Right justify values. These are the only valid values, and
	 * default is Left justify. Currently, this is only use if setFixedLength is
	 * set to True. Valid inputs are "left" and "right" (case-insensitive); any
	 * other value throws an IllegalArgumentException.
	 */
	public void setJustify(String justify) {
		logger.debug("setJustify:" + justify);
		// Comparison is case-insensitive, so "LEFT" and "Right" are accepted.
		if ("left".equalsIgnoreCase(justify)) {
			flags = "-";
		} else if ("right".equalsIgnoreCase(justify)) {
			flags = "";
		} else {
			throw new IllegalArgumentException("Invalid argument, left/right justify: \"" + justify
					+ "\"; must be one of: {left, right}.");
		}
	}

	public void setLeftQuote(String quote) {
		logger.debug("setLeftQuote: (===>" + quote + "<===)");
		leftQuote = quote;
	}

	public void setRightQuote(String quote) {
		logger.debug("setRightQuote: (===>" + quote + "<===)");
		rightQuote = quote;
	}

	/**
	 * Sets both sides to the same quote string.
	 */
	public void setQuote(String quote) {
		logger.debug("setQuote: (===>" + quote + "<===)");
		leftQuote = quote;
		rightQuote = quote;		
	}

	/**
	 * Meta-data columns that should be included in the output.
	 */
	public enum MetaCols {
		POSITION, OPCODE, TXIND, OPCOUNT, CATALOG, SCHEMA, TABLEONLY, TABLE, TIMESTAMP;
		/**
		 * Find Method. Grabs the meta-column name (case-insensitive) and
		 * returns the matching enum.
		 * 
		 * @param name
		 *            - text as provided by the property value
		 * @return matching meta-column
		 */
		public static MetaCols find(String name) {
			// Matching is case-insensitive, so "Opcode" finds OPCODE. Unknown names throw here,
			// which is why setMetaCols checks isValid first.
			for (MetaCols m : values()) {
				if (name.equalsIgnoreCase(m.name())) {
					return m;
				}
			}
			throw new IllegalArgumentException("Invalid mode, \"" + name + "\"; must be one of: "
					+ Convert.arrayToString(values()));
		}

		/**
		 * Validate meta-data options passed in.
		 * 
		 * @param name
		 *            candidate string
		 * @return True if known meta-data options.
		 */
		public static boolean isValid(String name) {
			for (MetaCols m : values()) {
				if (name.equalsIgnoreCase(m.name())) {
					return true;
				}
			}
			return false;
		}
	}

	// meta-columns to be included in the output
	private LinkedHashMap<MetaCols, GetOpt> metaCols = new LinkedHashMap<>();

	/**
	 * Builds a string such as "OPCODE, TABLE" and passes it through setMetaCols, so both entry
	 * points share the same parsing and validation.
	 */
	public void setAllMetaCols(MetaCols... opts) {
		resetMetaCols();
		String s = "";
		String separator = "";
		for (MetaCols m : opts) {
			s += separator + m.toString();
			separator = ", ";
		}
		setMetaCols(s);
	}

	/**
	 * Set meta-data options to include in the output
	 * 
	 * @param listOfMeta
	 *            - ala: "opcode, table"
	 */
	public void setMetaCols(String listOfMeta) {
		// Output columns follow the order of this list. A repeated name keeps its first position,
		// because re-putting a LinkedHashMap key does not move it. If an unknown name causes a
		// throw, the valid names from this call are already in metaCols.
		ArrayList<String> list = Convert.stringToArray(listOfMeta);
		resetMetaCols();
		String err = null;
		for (String s : list) {
			if (MetaCols.isValid(s)) {
				MetaCols tmpM = MetaCols.find(s);
				GetOpt ftn = metaOpts.get(tmpM);
				assert ftn != null && tmpM != null : "ftn pointer can't be null";
				logger.debug("adding meta-column to format: \"" + tmpM + "\", total list: " + listOfMeta);

				metaCols.put(tmpM, ftn);
			} else {
				// All unknown names are gathered into one message, e.g. "Unknown meta-column
				// option, foo, bar". The exception is raised only after the whole list has been
				// scanned.
				if (err == null) {
					err = "Unknown meta-column option";
				}
				err += ", " + s;
			}
		}
		if (err != null) {
			String msg = err + ".  Valid options are: " + Convert.listToString(metaOpts.keySet());
			logger.error(msg);
			throw new ConfigException(msg);
		}
	}

	void resetMetaCols() {
		logger.debug("resetting meta-columns to be empty");
		metaCols.clear();
	}

	private String getEndOfLineDesc(String s) {
		String ret = s;
		// Only CRLF and LF are escaped for display; any other EOL is shown as is.
		if (s.equals("\r\n")) {
			ret = "\\r\\n";
		} else if (s.equals("\n")) {
			ret = "\\n";
		}
		logger.debug("getEndOfLineDesc: [" + ret + "] (chars=" + s.length() + "): actual=[" + s + "]");
		return ret;
	}

	/**
	 * Begin the transaction.  Initializing the fields for the opCode field.
	 * Note: opCount, tbl, and timestamp are set to null/0 because of how ops/tx's 
	 * interplay.  In 'fixed' format mode, the tx begin/end indicator is tied to the 
	 * details of the operations, and those fields have to be initialized to prev/default values.   
	 * 
	 * @param tx ogg transaction
	 * @param dbMeta reference to all the metadata
	 * @param output writer to serialize data to
	 */
	@Override
	public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		// Resetting opCount to 0 lets formatOp treat the next operation as the first of the
		// transaction when it derives the indicator.
		txind = txBEGIN;
		opCount = 0;
		tbl = null;
		timestamp = null;
	}

	@Override
	public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		// The transaction position applies until formatOp replaces it with each operation's own
		// position.
		position = tx.getTranID().getPosition();
		if (logger.isTraceEnabled()) {
			logger.trace("formatTx called, " + tx.getTranID() + ", size=" + tx.getSize());
		}
		TableName prevTable = null;
		TableMetaData tMeta = null;
		for (DsOperation op : tx) {
			TableName currTable = op.getTableName();
			tMeta = (currTable.equals(prevTable) ? tMeta : dbMeta.getTableMetaData(currTable));
			// In operation mode the visitor hands each operation to formatOp.
			if (!isOperationMode()) formatOp(tx, op, tMeta, output);
		}

	}

	@Override
	public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
		if (logger.isTraceEnabled()) {
			logger.trace("endTx called, " + tx.getTranID() + ", size=" + tx.getSize());
		}
	}

	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output) {
		if (logger.isDebugEnabled()) {
			logger.debug(
					"formatOp: (tx.isCommitted?=" + tx.isCommitted() + ", txState=" + op.getTxState() + "): " + op.toString());
		}
		// These fields feed the meta-column getters for the record about to be written.
		position = op.getPosition();
		tbl = op.getTableName();
		timestamp = op.getTimestampAsString();

		char opCodeChar = op.getOperationType().charID();
		switch (opCodeChar) {
		case 'D': {
			opCode = opCodeDEL;
		}
			break;
		case 'I': {
			opCode = opCodeINS;
		}
			break;
		case 'U': {
			opCode = opCodeUPD;
		}
			break;
		default: {
			logger.warn("unknown operation type: " + opCodeChar);
			opCode = opCodeOther;
		}
			break;
		}

		// Transaction indicator: taken from the operation's tx state if set;
		// otherwise derived from whether the transaction is committed and
		// whether this is the first operation seen in it.
		switch (op.getTxState()) {
			case BEGIN: { txind = txBEGIN; }
			break;
			case MIDDLE: { txind = txMIDDLE; }
			break;
			case END: { txind = txEND; }
			break;
			case WHOLE: { txind = txWHOLE; }
			break;
			default: {
				// With no tx state set, an uncommitted transaction of three operations gets B, M,
				// M. A committed transaction gets W for its first operation and E for any later
				// one.
				if (tx.isCommitted()) { // end transaction, or whole transaction
					if (opCount == 0){ // first operation in tx, so whole transaction
						txind = txWHOLE;
					} else { // not first operation in tx, so it's an end tx
						txind = txEND;
					}
				} else { // not committed
					if (opCount == 0){ // first operation in tx, so begin transaction
						txind = txBEGIN;
					} else { // not first operation in tx, so middle transaction
						txind = txMIDDLE;
					}
				}
				if (logger.isDebugEnabled()) {
				logger.warn("operation txstate unset, determine state is: "
						+ txind + " (opCount=" + opCount + ")");
				}
			}
			break;
		}

		// Incremented after the indicator is derived, so opCount == 0 above means the first
		// operation. The OPCOUNT column therefore shows this operation's 1-based number: "1" for
		// the first.
		opCount++;

		// now, finally, let's actually craft an output line/record
		formatDelimitedRecord(tx, op, tMeta, output);
	}

	/**
	 * With the defaults (meta OPCODE and TABLE, delim ",", quote "\"", empty codes), an insert of
	 * values a and b prints I,table,"a","b" followed by EOL.
	 */
	void formatDelimitedRecord(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output) {
		int colNum = 0;
		String separator = "";

		// meta columns
		for (Map.Entry<MetaCols, GetOpt> m : metaCols.entrySet()) {
			// Meta-values are printed unquoted. A null getter result prints as "null" through
			// string concatenation.
			String val = m.getValue().get();
			output.print(separator + val);
			separator = delim;
		}

		// data columns
		for (DsColumn col : op) {
			String cName;
			long cLen;
			ColumnMetaData cMeta;
			// Column metadata is looked up by position only when names or widths are needed.
			// colNum counts this operation's columns in order, so those columns must line up with
			// tMeta's indexes.
			if (includeColumnNames || fixedLength) {
				if (tMeta == null) {
					break;
				}
				cMeta = tMeta.getColumnMetaData(colNum++);
				cName = leftQuote + cMeta.getColumnName()+ rightQuote;
				cLen = cMeta.getColumnLength();
			} else {
				cMeta = null;
				cName = null;
				cLen = 0;
			}

			// Before-values are written when includeBefores is set, and always for deletes. For
			// each column, the before-value comes before the after-value.
			if (includeBefores || op.getOperationType().isDelete()) {
				if (col.hasBeforeValue()) {
					String val = col.getBeforeValue();
					if (fixedLength) {
						// With cLen 5 and flags "-", "%-5s" turns "ab" into "ab   ". Values longer
						// than cLen are not truncated.
						val = String.format("%" + flags + cLen + "s", val);
					}

					// column name?
					if (includeColumnNames) {
						// With names enabled, the name is its own field ahead of the value, e.g.
						// "COL","val".
						output.print(separator + cName);
						separator = delim;
					}

					// figure out before-value
					String nullcode = colValueChar; //assume value exists
					if (!col.hasBeforeValue()) {
						nullcode = colMissingChar;
					} else if (col.getBefore().isValueNull()) {
						nullcode = colNullChar;
					}

					// column value
					output.print(separator + nullcode + leftQuote + val + rightQuote);
					separator = delim;
				}
			}
			//output the after value
			if (col.hasAfterValue()) {
				String val = col.getAfterValue();
				if (fixedLength) {
					val = String.format("%" + flags + cLen + "s", val);
				}

				// column name?
				if (includeColumnNames) {
					output.print(separator + cName);
					separator = delim;
				}

				// figure out after-value
				String nullcode = colValueChar; //assume value exists
				if (!col.hasAfterValue()) {
					nullcode = colMissingChar;
				} else if (col.getAfter().isValueNull()) {
					nullcode = colNullChar;
				}

				// column value
				output.print(separator + nullcode + leftQuote + val + rightQuote);
				separator = delim;
			}
			// Guarantees a delimiter before the next column even when this column printed nothing.
			separator = delim;
		}

		// Every record ends with EOL, even one with no fields.
		output.print(EOL);
	}

	/*
	 * Minor refactoring to help make code more readable.
	 */
	void outputValue(DsColumn col, DsColumn.BeforeAfter beforeOrAfter, ColumnMetaData cMeta, String separator, PrintWriter output) {
		// Writes one side of the column. separator is a parameter, so its updates here are not
		// seen by the caller.
		if (col.getChild(beforeOrAfter) != null) {
			String val = col.getChild(beforeOrAfter).getValue();

			// fixed length pieces
			if (fixedLength) {
				long len = cMeta.getColumnLength();
				val = String.format("%" + flags + len + "s", val);
			}

			// column name?
			if (includeColumnNames) {
				output.print(separator + leftQuote + cMeta.getColumnName() + rightQuote);
				separator = delim;
			}

			// figure out the value code (from the after-value)
			String nullcode = colValueChar; //assume value exists
			if (!col.hasAfterValue()) {
				nullcode = colMissingChar;
			} else if (col.getAfter().isValueNull()) {
				nullcode = colNullChar;
			}

			// column value
			output.print(separator + nullcode + leftQuote + val + rightQuote);
			separator = delim;
		}
	}

	@Override
	public String getDescription() {
		return "Formatter=" + getClass().getSimpleName();
	}

	/**
	 * The string description of the contents of this class.
	 * 
	 * @return Fixed-format(fixedLength? ..., delim=(...), ..., includeColumnNames?...)
	 */
	@Override
	public String toString() {
		String s = "fixedLength? " + fixedLength //
				+ ", delim=(" + delim + ")" //
				+ ", quote=(" + leftQuote + (leftQuote.equals(rightQuote) ? "" : ("..." + rightQuote)) + ")" //
				+ ", formatFlags=(" + flags + ")" //
				+ ", eol=(" + getEndOfLineDesc(EOL) + ")" //
				+ ", opCode(insert=" + opCodeINS + ",update=" + opCodeUPD + ",delete=" + opCodeDEL + ",other="
				+ opCodeOther + ")" //
				+ ", column(missing=" + colMissingChar + ",null=" + colNullChar + ",value=" + colValueChar + ")" //
				+ ", tx(begin=" + txBEGIN + ",middle=" + txMIDDLE + ",end=" + txEND + ",whole=" + txWHOLE + ")" //
				+ ", includeBefores? " + includeBefores //
				+ ", includeColumnNames?" + includeColumnNames;
		return "Fixed-format(" + s + ")";
	}
}
