package com.pelvofen.atg.datasource.filter;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEventFilter;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.meta.ColumnName;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.util.Convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters out consecutive changes to the same table within a transaction: an
 * update that directly follows an insert or an update on the same table is
 * dropped. Deletes always pass and reset the filter.
 * <p>
 * The filter is only active while columns to ignore without a table name are
 * configured; by default this is the column "dtModifiedDate".
 */
public class ChangeColumnFilter implements DsEventFilter {
	// ========================================================================
	// member variables
	// ========================================================================
	final private static Logger logger = 
									LoggerFactory.getLogger(ChangeColumnFilter.class);
	// ========================================================================
	private DsOperation prev = null;
	private Map<TableName, ArrayList<ColumnName>> ignoreSet = null;
	private ArrayList<ColumnName> ignoreCols = null;
	private boolean reset = true;
	private DsOperation.OpType prevOpType = null;

	// ========================================================================
	// default constructor
	// ========================================================================
	public ChangeColumnFilter() {
		// The default entry has no table name, so it lands in ignoreCols and the filter is active
		// as soon as it is created. setIgnore(null) turns it off.
		setIgnore("dtModifiedDate");
	}

	// ========================================================================
	// public member functions
	// ========================================================================
	/**
	 * Returns an array of columns to ignore for *any* table. This list of
	 * columns is only populated if a column name in the <code>ignoreList</code>
	 * does not contain a table name.
	 * 
	 * @return <code>null</code> or a list of columns that have no table name
	 *         specified.
	 */
	public ArrayList<ColumnName> getIgnoreCols() {
		return ignoreCols;
	}

	/**
	 * Returns a mapping of tables which have columns specified on the
	 * <code>ignoreList</code>
	 * 
	 * @return <code>null</code> or a map if one or more columns have a table
	 *         name specified.
	 */
	public Map<TableName, ArrayList<ColumnName>> getIgnoreSet() {
		return ignoreSet;
	}

	/**
	 * Sets the reset flag. The flag is currently not evaluated by the filter.
	 * 
	 * @param bool
	 *            "true" to set the flag
	 * @see #setIgnore(String)
	 */
	public void setReset(String bool) {
		this.reset = Boolean.parseBoolean(bool);
	}

	/**
	 * Define which columns to ignore, as a list of column names that may be
	 * qualified by a table name. New entries are added to the existing lists;
	 * <code>null</code> clears both lists.
	 * </p>
	 * <bold>note:</bold> a column name without a table name defines a list of
	 * columns that belong to *all* tables. <br/>
	 * Duplicates are not removed and not detected by this filter.
	 * 
	 * @param ignoreTableList
	 *            list of column names, each optionally prefixed with a table
	 *            name, or <code>null</code>.
	 * @see #setReset(String)
	 */
	public final void setIgnore(String ignoreTableList) {

		if (ignoreTableList == null) {
			ignoreSet = null;
			ignoreCols = null;
			return;
		}

		ArrayList<String> list = Convert.stringToArray(ignoreTableList);
		for (String s : list) {
			// Each entry is split the way TableName splits a qualified name. The part reported as
			// schema name is used as the table, and the short name as the column.
			TableName tName = new TableName(s);
			String tableNameStr = tName.getSchemaName();
			String columnNameStr = tName.getShortName();

			// Entries are appended and never replaced, so repeated calls accumulate and duplicates
			// stay.
			if (tableNameStr.length() == 0) {
				if (ignoreCols == null) {
					ignoreCols = new ArrayList<ColumnName>();
				}

				ignoreCols.add(new ColumnName(columnNameStr));
			} else {
				if (ignoreSet == null) {
					ignoreSet = new HashMap<TableName, ArrayList<ColumnName>>();
				}

				TableName tn = new TableName(tableNameStr);
				ColumnName cName = new ColumnName(columnNameStr);
				ArrayList<ColumnName> tmpList = ignoreSet.get(tn);
				if (tmpList == null) {
					ignoreSet.put(tn, tmpList = new ArrayList<ColumnName>());
				}

				tmpList.add(cName);
			}
		}
	}

	// ========================================================================
	// implementation of the interface functions
	// ========================================================================
	/**
	 * Initialize the filter before any data is processed.
	 * 
	 * @param conf
	 *            the datasource configuration
	 */
	public void init(DsConfiguration conf) {
		logger.debug("init filter, " + this);
	}

	/**
	 * Destroy the filter at system termination.
	 */
	public void destroy() {
		logger.debug("destroy filter, " + this);
	}

	/**
	 * Process a transaction event; forgets the previous operation.
	 * 
	 * @param tx
	 *            the transaction event
	 * @param metaData
	 *            the metadata
	 * @return <code>true</code> to further process/deliver the DsEvent
	 */
	public boolean doProcess(DsTransaction tx, DsMetaData metaData) {
		// Forgetting the previous operation at each transaction keeps pairs from spanning
		// transactions.
		prev = null;

		return true;
	}

	/**
	 * Process an operation. An update directly following an insert or an
	 * update on the same table is filtered out.
	 * 
	 * @param op
	 *            the operation
	 * @param metaData
	 *            the metadata
	 * @return <code>true</code> to process this operation
	 */
	public boolean doProcess(DsOperation op, DsMetaData metaData) {

		boolean ret = true;
		// Only whether the unqualified list exists decides here. The names in it and the
		// table-qualified map are not consulted.
		if (ignoreCols == null) {
			ret = true;
			return ret; // no columns to ignore: pass everything
		}

		// A delete passes and clears prev, so an update right after a delete on the same table is
		// never dropped.
		if (op.getOperationType().isDelete()) {
			prev = null;
			ret = true;
			return ret;
		}

		TableName thisTable = op.getTableName();
		if (prev != null && prev.getTableName().equals(thisTable)) {

			assert (prev != null) : "previous record is not null";

			// After any same-table pair prev is cleared, so pairs do not overlap. For example,
			// insert, update, update on one table passes the insert, drops the first update and
			// passes the second update, which becomes the new prev.
			if (prevOpType.isUpdate() && op.getOperationType().isUpdate()) {
				ret = false;
				prev = null;
				return ret;
			}

			if (prevOpType.isInsert() && op.getOperationType().isUpdate()) {
				ret = false;
				prev = null;
				return ret;
			}

			// An insert after an insert, or an insert after an update, passes here and also clears
			// prev.
			logger.debug("======== end of filter");
			ret = true;
			prev = null;
			return ret;
		}

		// A first operation, or one on a different table, always passes and becomes the new
		// reference.
		ret = true;
		prev = op;
		prevOpType = op.getOperationType();
		return ret;
	}

	/**
	 * Process a metadata object event.
	 * 
	 * @param tbl
	 *            the table metadata
	 * @param meta
	 *            the datasource metadata
	 * @return <code>true</code> to process transaction and operation events
	 */
	public boolean doProcess(TableMetaData tbl, DsMetaData meta) {
		return true;
	}
}
