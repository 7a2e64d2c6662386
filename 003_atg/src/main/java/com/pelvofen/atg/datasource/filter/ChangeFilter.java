package com.pelvofen.atg.datasource.filter;

import com.pelvofen.atg.datasource.DsColumn;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEventFilter;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsRecord;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.ColumnName;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.util.Convert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter out an operation when it does not differ from the previous operation
 * on the same table within a transaction.
 * <p>
 * With a compare list, only the listed columns of a table are compared; with
 * an ignore list, all columns except the listed ones are compared. Tables
 * without a column list are compared on the entire record. If a compare list
 * is set, the ignore list is not used. Without either list, every operation
 * is processed.
 */
public class ChangeFilter implements DsEventFilter {
	// ========================================================================
	// member variables
	// ========================================================================
	final private static Logger logger = LoggerFactory.getLogger(ChangeFilter.class);
	// ========================================================================
	private DsOperation prev = null;
	private TreeMap<TableName, ArrayList<ColumnName>> compareSet = null;
	private TreeMap<TableName, ArrayList<ColumnName>> ignoreSet = null;

	// ========================================================================
	// public member functions
	// ========================================================================
	/**
	 * Show the currently set list of tables to ignore. Use this function to
	 * test whether a user configured the filter properly.
	 * 
	 * @return an empty string or the list of tables to ignore
	 * 
	 * @see #getCompare()
	 * @see #setIgnore(String)
	 */
	public String getIgnore() {
		return asString(ignoreSet);
	}

	/**
	 * Show the currently set list of tables to compare. Use this function to
	 * test whether a user configured the filter properly.
	 * 
	 * @return an empty string or the list of tables to compare
	 * 
	 * @see #getIgnore() #setCompare(String)
	 */
	public String getCompare() {
		return asString(compareSet);
	}

	private String asString(TreeMap<TableName, ArrayList<ColumnName>> set) {
		// Brackets become parentheses and "=" is dropped, so the output reads close to the list
		// format that setIgnore and setCompare accept.
		String s = set == null ? "" : Convert.mapToString(set).replace('[', '(').replace(']', ')').replaceAll("=", "");
		return s;
	}

	/**
	 * Returns the tables and their columns to ignore.
	 * 
	 * @return <code>null</code> or map of tables with column names
	 */
	Map<TableName, ArrayList<ColumnName>> getIgnoreAsMap() {
		return ignoreSet;
	}

	/**
	 * Returns the tables and their columns to compare.
	 * 
	 * @return <code>null</code> or map of tables with column names
	 */
	Map<TableName, ArrayList<ColumnName>> getCompareAsMap() {
		return compareSet;
	}

	/**
	 * Set the list of tables with the columns to ignore. If a compare list is
	 * set as well, the compare list is used instead.
	 * 
	 * @param ignoreTableList
	 *            list of table names, each followed by its columns in
	 *            parentheses
	 * @see #setCompare(String)
	 */
	public void setIgnore(String ignoreTableList) {
		if (ignoreSet != null) {
			logger.debug("Clearing ignoreSet, previously contained: " + ignoreSet.size() + " entries");
			// The old map is emptied before it is replaced, so a map obtained earlier from
			// getIgnoreAsMap is left empty rather than stale.
			ignoreSet.clear();
		}

		logger.debug("Creating set of tables to ignore for filtering: " + ignoreTableList);
		ignoreSet = createMap(ignoreTableList);
	}

	/**
	 * Sets the list of tables with the columns to compare.
	 * <p>
	 * For each transaction, the filter will compare the current operation
	 * record to the previous operation record - provided that the last
	 * operation record is for the same table as the current operation.
	 * Changes to other tables are not compared and reset the compare logic.
	 * <p>
	 * If a table isn't found in the map, then the entire DsRecord is compared
	 * with the previous DsRecord.
	 * 
	 * @param compareTableList
	 *            list of table names, each followed by its columns in
	 *            parentheses
	 * @see #setIgnore(String) #getCompare() #getIgnore()
	 */
	public void setCompare(String compareTableList) {
		if (compareSet != null) {
			logger.debug("Clearing compareSet, previously contained: " + compareSet.size() + " entries");
			// As in setIgnore, a map handed out earlier by getCompareAsMap is emptied here.
			compareSet.clear();
		}

		logger.debug("Creating set of tables to compare for filtering: " + compareTableList);
		compareSet = createMap(compareTableList);
	}

	private TreeMap<TableName, ArrayList<ColumnName>> createMap(String tableList) {
		// null leaves the list unset, and a string that yields no tokens also returns null.
		if (tableList == null) {
			return null;
		}

		TreeMap<TableName, ArrayList<ColumnName>> set = null;

		// table names and their column lists alternate
		ArrayList<String> tList = Convert.stringToArray(tableList, "[()]");
		// Each pass consumes two tokens: the table name, then its column list. The text must
		// therefore end with a column list. For example, "T1(a,b), T2(c)" splits into "T1", "a,b",
		// ", T2", "c", and the comma before T2 is stripped from the name.
		for (int i = 0; i < tList.size(); i++) {
			String tnameStr = tList.get(i++).replace(",", "").trim();
			TableName tname = new TableName(tnameStr);

			String cols = tList.get(i);
			ArrayList<String> colList = Convert.stringToArray(cols);
			if (set == null) {
				set = new TreeMap<TableName, ArrayList<ColumnName>>();
			}

			// only put the column list if it's real, otherwise the table is
			// not mapped
			if (colList.size() > 0) {
				// Naming a table again adds its columns to the existing list.
				ArrayList<ColumnName> tmpList = set.get(tname);
				if (tmpList == null) {
					set.put(tname, tmpList = new ArrayList<ColumnName>());
				}

				for (String cName : colList) {
					tmpList.add(new ColumnName(cName));
					if (logger.isDebugEnabled()) {
						logger.debug("filter column: " + tname + "; " + cName);
					}
				}
			}
		}

		return set;
	}

	// ========================================================================
	// implementation of the interface functions
	// ========================================================================
	/**
	 * @see com.pelvofen.atg.datasource.DsEventFilter#init(com.pelvofen.atg.datasource.DsConfiguration)
	 */
	public void init(DsConfiguration conf) {
		logger.debug("init filter, " + this);
	}

	/**
	 * @see com.pelvofen.atg.datasource.DsEventFilter#destroy()
	 */
	public void destroy() {
		logger.debug("destroy filter, " + this);
	}

	/**
	 * @see com.pelvofen.atg.datasource.DsEventFilter#doProcess(com.pelvofen.atg.datasource.DsTransaction,
	 *      com.pelvofen.atg.datasource.meta.DsMetaData)
	 */
	public boolean doProcess(DsTransaction tx, DsMetaData metaData) {
		// Clearing prev keeps comparisons within one transaction.
		prev = null;
		return true;
	}

	/**
	 * @see com.pelvofen.atg.datasource.DsEventFilter#doProcess(com.pelvofen.atg.datasource.DsOperation,
	 *      com.pelvofen.atg.datasource.meta.DsMetaData)
	 */
	public boolean doProcess(DsOperation op, DsMetaData metaData) {

		boolean ret = true;

		TableName thisTable = op.getTableName();
		// Only an operation on the same table as the stored one is compared. Anything else passes
		// and becomes the new reference.
		if (prev != null && prev.getTableName().equals(thisTable)) {

			// Without either list nothing is filtered, and prev is left as it is.
			if (ignoreSet == null && compareSet == null) {
				ret = true;
				return ret;
			}

			boolean diff = false;

			// A compare list takes precedence; the ignore list is used only when no compare list
			// is set.
			if (compareSet != null) {
				TableMetaData tMeta = metaData.getTableMetaData(thisTable);
				ArrayList<ColumnName> compareCols = compareSet.get(thisTable);
				if (compareCols != null) {
					for (Iterator<ColumnName> iter = compareCols.iterator(); iter.hasNext();) {
						ColumnName c = iter.next();

						// Columns are looked up by name in the table metadata and compared by
						// their after images.
						ColumnMetaData cMeta = tMeta.getColumnMetaData(c);
						DsColumn prevCol = prev.getColumn(cMeta.getIndex()).getAfter();
						DsColumn thisCol = op.getColumn(cMeta.getIndex()).getAfter();

						diff = diffCol(prevCol, thisCol);

						// the first difference, stop comparing
						if (diff) {
							break;
						}
					}
				}

				// compare the entire record
				else {
					DsRecord prevRec = prev.getRecord();
					DsRecord thisRec = op.getRecord();
					diff = !thisRec.equals(prevRec);
				}
			}

			// compare all columns except the ignored ones
			else {
				assert (ignoreSet != null) : "list of tables to ignore must be set";

				ArrayList<ColumnName> compareCols = ignoreSet.get(thisTable);
				if (compareCols != null) {
					TableMetaData tMeta = metaData.getTableMetaData(thisTable);
					
					int cIndex = 0;
					// The operation's columns are paired with metadata by position, so their order
					// must match the table metadata.
					for (Iterator<DsColumn> iter = op.iterator(); iter.hasNext();) {
						DsColumn c = iter.next();

						ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
						ColumnName cName = cMeta.getColumn();
						if (compareCols.contains(cName)) {
							if (logger.isDebugEnabled()) {
								logger.debug("ignore change column on table: c=" + cName + ": " + op);
							}
							continue;
						}

						if (logger.isDebugEnabled()) {
							logger.debug("compare change column on table: c=" + cName + ": " + op);
						}

						DsColumn prevCol = prev.getColumn(cMeta.getIndex()).getAfter();
						DsColumn thisCol = c.getAfter();

						// If every column of the table is ignored, diff stays false and the
						// operation is dropped.
						diff = diffCol(prevCol, thisCol);

						if (diff) {
							break;
						}
					}
				}
				// no columns to ignore for this table: compare the entire
				// record
				else {
					DsRecord prevRec = prev.getRecord();
					DsRecord thisRec = op.getRecord();
					diff = !thisRec.equals(prevRec);
				}
			}

			// The operation passes only if it differs. prev is updated here, so each later
			// operation on the same table is compared with the one just before it.
			ret = diff;
			prev = op;
			if (logger.isTraceEnabled()) {
				logger.trace("ChangeFilter: process op? " + ret + " op: " + op);
			}
			return ret;
		}

		ret = true;
		prev = op;
		return true;
	}

	/**
	 * Both null, or both missing, counts as unchanged. A null on one side only is a change, and
	 * two non-null values are compared with equals. An image absent on one side only (e.g. the
	 * after image of a delete) is a change as well.
	 */
	private boolean diffCol(DsColumn prevCol, DsColumn thisCol) {
		boolean diff = false;
		if (prevCol == null || thisCol == null) return prevCol != thisCol;
		
		if (prevCol.isValueNull() && thisCol.isValueNull() || 
				prevCol.isMissing() && thisCol.isMissing()) {
			diff = false;
		}
		else if (prevCol.isValueNull() != thisCol.isValueNull()) {
			diff = true;
		}
		else if (!prevCol.isValueNull() && !thisCol.isValueNull()) {
			diff = !((Object) prevCol).equals(thisCol);
		}
		else {
			logger.debug("** unable to compare columns:\n" +
					"   prev===>" + prevCol + "\n" +
					"   this===>" + thisCol);
		}
		
		return diff;
	}
	
	/**
	 * @see com.pelvofen.atg.datasource.DsEventFilter#doProcess(com.pelvofen.atg.datasource.meta.TableMetaData,
	 *      com.pelvofen.atg.datasource.meta.DsMetaData)
	 */
	public boolean doProcess(TableMetaData tbl, DsMetaData meta) {
		return true;
	}
}
