package com.pelvofen.atg.datasource.filter;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEventFilter;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter events by table name.
 * <p>
 * Either a list of tables to include or a list of tables to exclude can be
 * set, not both. Likewise, either a list of tables to include or to exclude
 * metadata for can be set, not both. A table name in a list without a schema
 * name matches any table with the same short name; otherwise the full name
 * must match.
 * <p>
 * In <code>op</code> mode (the default) single operations are filtered. In
 * <code>tx</code> mode a whole transaction is included or excluded if any of
 * its operations matches a table in the list.
 */
public class TableFilter implements DsEventFilter {
	final private static Logger logger = 
		LoggerFactory.getLogger(TableFilter.class);

	// ========================================================================
	protected static final String MSG_ERROR_ONLY_INCLUDE_XOR_EXCLUDE_ALLOWED= 
		"Only an \"include\" OR \"exclude\" "
		+ "list can be set for a " + TableFilter.class.getSimpleName()
		+ ", not both. Include set=%s; Exclude set=%s.";
	
	protected static final String MSG_ERROR_ONLY_INCLUDE_XOR_EXCLUDE_META_ALLOWED= 
		"Only an \"include\" OR \"exclude\" "
		+ "list can be set for metadata for a " + TableFilter.class.getSimpleName()
		+ ", not both. Include set=%s; Exclude set=%s.";
	
	// ========================================================================
	// member variables
	// ========================================================================
	private TreeSet<TableName> includeSet = null;
	private TreeSet<TableName> excludeSet = null;
	private TreeSet<TableName> excludeMetaSet = null;
	private TreeSet<TableName> includeMetaSet = null;
	/**
	 * Defaults to op mode, so without setMode single operations are filtered.
	 */
	private TxOpMode mode = TxOpMode.op;

	// ========================================================================
	// public member functions
	// ========================================================================
	/**
	 * Set whether this filter works on transaction or on operation
	 * boundaries. The default mode is <code>op</code>.
	 * 
	 * @param operationOrTransaction
	 *            name of the mode, such as <code>op</code> to filter on ops, or
	 *            <code>tx</code> to filter whole transactions.
	 */
	public void setMode(String operationOrTransaction) {
		mode = TxOpMode.find(operationOrTransaction);
	}

	/**
	 * Set whether this filter works on transaction or on operation
	 * boundaries.
	 * 
	 * @param operationOrTransaction
	 *            {@link TxOpMode#op op} to filter on ops, or <code>tx</code>
	 *            to filter whole transactions.
	 * @see #setMode(String)
	 */
	public void setMode(TxOpMode operationOrTransaction) {
		mode = operationOrTransaction;
	}

	/**
	 * @return the current behavior of the filter mode to apply the other
	 *         configured sets for this filter
	 */
	public TxOpMode getMode() {
		return mode;
	}
	
	// ========================================================================
	/**
	 * Set the list of tables to include, separated by commas.
	 * 
	 * @param includeList
	 *            a list of table names.
	 * 
	 * @see #setExclude(String)
	 */
	public void setInclude(String includeList) {
		// The list is assigned before checkConfig runs. After a ConfigException both conflicting
		// lists stay set, and the check in doProcess throws again.
		includeSet = parseList(includeList);
		checkConfig();
	}

	/**
	 * @return the tables to include, or <code>null</code>
	 */
	public SortedSet<TableName> getInclude() {
		return includeSet;
	}

	/**
	 * Set the list of tables to exclude, separated by commas.
	 * 
	 * @param excludeList
	 *            a list of table names.
	 * 
	 * @see #setInclude(String)
	 */
	public void setExclude(String excludeList) {
		excludeSet = parseList(excludeList);
		checkConfig();
	}

	/**
	 * @return the tables to exclude, or <code>null</code>
	 */
	public SortedSet<TableName> getExclude() {
		return excludeSet;
	}

	/**
	 * Set the list of tables to exclude metadata for, separated by commas.
	 * 
	 * @param excludeList
	 *            a list of table names.
	 * 
	 * @see #setIncludeMeta(String)
	 */
	public void setExcludeMeta(String excludeList) {
		excludeMetaSet = parseList(excludeList);
		checkConfig();
	}

	/**
	 * @return the tables to exclude metadata for, or <code>null</code>
	 */
	public SortedSet<TableName> getExcludeMeta() {
		return excludeMetaSet;
	}

	/**
	 * Set the list of tables to include metadata for, separated by commas.
	 * 
	 * @param includeList
	 *            a list of table names.
	 * 
	 * @see #setExcludeMeta(String)
	 */
	public void setIncludeMeta(String includeList) {
		includeMetaSet = parseList(includeList);
		checkConfig();
	}

	/**
	 * @return the tables to include metadata for, or <code>null</code>
	 */
	public SortedSet<TableName> getIncludeMeta() {
		return includeMetaSet;
	}

	// ========================================================================
	/**
	 * Verify that the configuration of the filter is sane.
	 * <p>
	 * Invoked whenever one of the table lists is set.
	 */
	protected void checkConfig() throws ConfigException {
		// Include and exclude rule each other out, as do includeMeta and excludeMeta. An operation
		// list may still be combined with a metadata list.
		if (excludeSet != null && includeSet != null) {
			String msg= String.format(MSG_ERROR_ONLY_INCLUDE_XOR_EXCLUDE_ALLOWED, 
					Convert.listToString(includeSet), 
					Convert.listToString(excludeSet));
			logger.error(msg);
			throw new ConfigException(msg);
		}

		if (excludeMetaSet != null && includeMetaSet != null) {
			String msg= String.format(MSG_ERROR_ONLY_INCLUDE_XOR_EXCLUDE_META_ALLOWED, 
					Convert.listToString(includeMetaSet), 
					Convert.listToString(excludeMetaSet));
			logger.error(msg);
			throw new ConfigException(msg);
		}

		if (includeSet == null && excludeSet == null) {
			return;
		}

		assert (includeSet != null || excludeSet != null) 
					: "either 'include' xor 'exclude' set exist";
		assert (includeSet != null && excludeSet == null ||
				excludeSet != null && includeSet == null) 
					: "both 'include' and 'exclude' can't be set";
	}

	/**
	 * @param stringList
	 *            comma separated table names, or <code>null</code>
	 * @return <code>null</code> or the set of table names
	 */
	protected static TreeSet<TableName> parseList(String stringList) {
		// null means the list is not set, which differs from an empty list: an empty include list
		// lets nothing through.
		if (stringList == null) {
			return null;
		}
		
		// A TreeSet drops duplicate names and iterates in TableName order.
		TreeSet<TableName> set = 
			new TreeSet<TableName>();

		ArrayList<String> tList = 
					Convert.stringToArray(stringList);
		
		for (int i = 0; i < tList.size(); i++) {
			String tnameStr= tList.get(i);
			TableName tname= new TableName(tnameStr);
			set.add(tname);
		}

		return set;
	}

	// ========================================================================
	// implementation of the interface functions
	// ========================================================================
	public void init(DsConfiguration conf) {
		logger.debug("init filter, " + this);
	}

	/**
	 * Filters whole transactions unless the mode is <code>op</code>.
	 */
	public boolean doProcess(DsTransaction tx, DsMetaData metaData) {

		// In op mode transactions always pass here and filtering happens per operation. In tx mode
		// it is the reverse, so an event is never filtered at both levels.
		if (mode == TxOpMode.op || (includeSet == null && excludeSet == null)) {
			return true;
		}

		// The configuration is rechecked on every event, so a conflicting setup fails here with a
		// ConfigException.
		checkConfig();

		assert (includeSet != null || excludeSet != null) 
					: "either 'include' xor 'exclude' set exist";

		// In tx mode one matching operation decides for the whole transaction. With an include
		// list the transaction passes if any operation touches a listed table; with an exclude
		// list it is dropped if any does.
		if (includeSet != null) {
			for (TableName t : includeSet) {
				if (matches(tx, t)) {
					if (logger.isDebugEnabled())
						logger.debug("filter: INCLUDE Transaction, "
								+ "table=" + t + ", matches " + "tx=" + tx);
					return true;
				}
			}

			return false;
		}

		if (excludeSet != null) {
			for (TableName t : excludeSet) {
				if (matches(tx, t)) {
					if (logger.isDebugEnabled())
						logger.debug("filter: EXCLUDE Transaction, "
								+ "table=" + t + ", matches " + "tx=" + tx);
					return false;
				}
			}

			return true;
		}

		assert (false) : "either include-set (tables to include) "
				+ "or exclude-set (tables to exclude) must be set.";
		return true;
	}

	// ========================================================================
	/**
	 * @return <code>true</code> if any operation of the transaction matches
	 *         the table
	 */
	public boolean matches(DsTransaction tx, TableName table) {
		// Every operation is visited until a match, so the worst case costs operations times
		// listed tables.
		for (DsOperation op : tx) {
			if (matches(op, table)) {
				return true;
			}
		}
		return false;
	}

	// ========================================================================
	/**
	 * @param op
	 *            operation to test
	 * @param table
	 *            from include/exclude set
	 */
	public boolean matches(DsOperation op, TableName table) {
		return matches(op.getTableName(), table);
	}

	// ========================================================================
	/**
	 * @param tableFromEvent 
	 * 					what we receive from somewhere else.
	 * @param tableFromList 
	 * 					what we filter
	 */
	protected boolean matches(TableName tableFromEvent, 
			TableName tableFromList) {

		// A list entry with a schema must equal the event's table name. An entry without a schema
		// matches any table with the same short name, so ORDERS matches ORDERS in every schema.
		if (tableFromList.hasSchemaName()) {
			if (tableFromEvent.equals(tableFromList)) {
				return true;
			}
		}
		
		// no schema in filter - match basename only
		else if (tableFromEvent.getShortName().
				equals(tableFromList
					.getShortName())) {
			return true;
		}
		
		return false;
	}
	
	// ========================================================================
	/**
	 * Filters single operations unless the mode is <code>tx</code>.
	 */
	public boolean doProcess(DsOperation op, DsMetaData metaData) {
		// Mirrors the transaction check: in tx mode operations always pass, since the whole
		// transaction was already decided.
		if (mode == TxOpMode.tx || (includeSet == null && excludeSet == null)) {
			return true;
		}

		checkConfig();

		assert (includeSet != null || excludeSet != null) 
					: "either 'include' xor 'exclude' set exist";

		if (includeSet != null) {
			for (TableName t : includeSet) {
				if (matches(op, t)) {
					if (logger.isDebugEnabled())
						logger.debug("filter: INCLUDE Operation, "
								+ "table=" + t + ", matches " + "op=" + op);
					return true;
				}
			}

			return false;
		}

		if (excludeSet != null) {
			for (TableName t : excludeSet) {
				if (matches(op, t)) {
					if (logger.isDebugEnabled())
						logger.debug("filter: EXCLUDE Operation, "
								+ "table=" + t + ", matches " + "op=" + op);
					return false;
				}
			}

			return true;
		}

		assert (false) : "either include-set (tables to include) "
				+ "or exclude-set (tables to exclude) must be set.";
		return true;
	}

	// ========================================================================
	/**
	 * Filters metadata events by the metadata include/exclude lists.
	 */
	public boolean doProcess(TableMetaData tbl, DsMetaData meta) {
		// The operation lists matter here only for this early return. Metadata passes unless an
		// includeMeta or excludeMeta list is set, so an operation list alone leaves all metadata
		// passing.
		if (includeSet == null && excludeSet == null && includeMetaSet == null
				&& excludeMetaSet == null) {
			return true;
		}

		if (includeMetaSet != null) {
			for (TableName t : includeMetaSet) {
				if (matches(tbl.getTableName(), t)) {
					if (logger.isDebugEnabled())
						logger.debug("filter: INCLUDE Metadata, "
								+ "table=" + t + ", matches " + "meta=" + tbl);
					return true;
				}
			}

			return false;
		}

		if (excludeMetaSet != null) {
			for (TableName t : excludeMetaSet) {
				if (matches(tbl.getTableName(), t)) {
					if (logger.isDebugEnabled())
						logger.debug("filter: EXCLUDE Metadata, "
								+ "table=" + t + ", matches " + "meta=" + tbl);
					return false;
				}
			}

			return true;
		}

		return true;
	}

	// ========================================================================
	public void destroy() {
		logger.debug("destroy filter, " + this);
	}

	// ========================================================================
	@Override
	public String toString() {
		// Parts are concatenated in this order, and the include and exclude parts carry no leading
		// separator.
		String str= "";
		
		if (includeSet != null) {
			str+= "include: " + Convert.listToString(includeSet);
		}
		if (excludeSet != null) {
			str+= "exclude: " + Convert.listToString(excludeSet);
		}
		if (includeMetaSet != null) {
			str+= ", includeMeta: " + Convert.listToString(includeMetaSet);
		}
		if (excludeMetaSet != null) {
			str+= ", excludeMeta: " + Convert.listToString(excludeMetaSet);
		}
		
		return str;
	}
	
	// ========================================================================
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TableFilter other = (TableFilter) obj;
		// Each pair matches when both are null or both are equal sets. mode is compared by
		// reference.
		if (this.includeSet != other.includeSet && 
			(this.includeSet == null 
					|| !this.includeSet.equals(other.includeSet))) {
			return false;
		}
		if (this.excludeSet != other.excludeSet && 
			(this.excludeSet == null 
					|| !this.excludeSet.equals(other.excludeSet))) {
			return false;
		}
		if (this.excludeMetaSet != other.excludeMetaSet && 
			(this.excludeMetaSet == null 
					|| !this.excludeMetaSet.equals(other.excludeMetaSet))) {
			return false;
		}
		if (this.includeMetaSet != other.includeMetaSet && 
			(this.includeMetaSet == null 
					|| !this.includeMetaSet.equals(other.includeMetaSet))) {
			return false;
		}
		if (this.mode != other.mode) {
			return false;
		}
		return true;
	}

	// ========================================================================
	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal filters hash alike. A null set contributes 0.
		int hash = 7;
		hash = 23 * hash + (this.includeSet != null ? 
							this.includeSet.hashCode() : 0);
		hash = 23 * hash + (this.excludeSet != null ? 
							this.excludeSet.hashCode() : 0);
		hash = 23 * hash + (this.excludeMetaSet != null ? 
							this.excludeMetaSet.hashCode() : 0);
		hash = 23 * hash + (this.includeMetaSet != null ? 
							this.includeMetaSet.hashCode() : 0);
		hash = 23 * hash + this.mode.hashCode();
		return hash;
	}
}
