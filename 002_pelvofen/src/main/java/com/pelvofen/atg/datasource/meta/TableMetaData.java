package com.pelvofen.atg.datasource.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata for one table: its name and its columns, kept in the order given. Columns are looked up
 * by their own index (ColumnMetaData.getIndex()) or by name. equals compares table name, columns
 * and the pseudo-key flag; hashCode uses only table name and columns, so equal objects hash alike.
 */
public class TableMetaData implements MetaData {

    private final TableName tableName;
    private final List<ColumnMetaData> columns;
    private final List<ColumnMetaData> keyColumns;
    private final Map<Integer, ColumnMetaData> byIndex = new HashMap<Integer, ColumnMetaData>();
    private final Map<ColumnName, ColumnMetaData> byName = new HashMap<ColumnName, ColumnMetaData>();
    private boolean pseudoKey = false;


    /**
     * The column list is copied, so later changes to the given list do not affect this object.
     * When two columns share an index or a name, the first one wins for lookups.
     */
    public TableMetaData(TableName tname, ArrayList<ColumnMetaData> colMeta) {
        if (tname == null || colMeta == null)
            throw new IllegalArgumentException("Table name and column metadata must be non-null");
        tableName = tname;
        columns = Collections.unmodifiableList(new ArrayList<ColumnMetaData>(colMeta));
        ArrayList<ColumnMetaData> keys = new ArrayList<ColumnMetaData>();
        for (ColumnMetaData c : columns) {
            if (!byIndex.containsKey(c.getIndex())) byIndex.put(c.getIndex(), c);
            if (!byName.containsKey(c.getColumn())) byName.put(c.getColumn(), c);
            if (c.isKeyCol()) keys.add(c);
        }
        keyColumns = Collections.unmodifiableList(keys);
    }


    public TableName getTableName() {
        return tableName;
    }


    public int getNumColumns() {
        return columns.size();
    }


    /** Same value as getKeyColumns().size(). */
    public int getNumKeyColumns() {
        return getKeyColumns().size();
    }


    /**
     * Returns the columns flagged as key columns, in column order. When no column is flagged and
     * the table uses a pseudo key (see setPseudoKey), all columns are returned.
     */
    public List<ColumnMetaData> getKeyColumns() {
        return (keyColumns.isEmpty() && pseudoKey) ? columns : keyColumns;
    }


    /** Marks whether the source uses all columns as a pseudo key (the table has no real key). */
    public void setPseudoKey(boolean usingPseudoKey) {
        pseudoKey = usingPseudoKey;
    }


    /**
     * Returns the column whose getIndex() equals the given index. If no column has that index, the
     * column at that list position is returned; null if the position is out of range too.
     */
    public ColumnMetaData getColumnMetaData(int index) {
        ColumnMetaData c = byIndex.get(index);
        if (c == null && index >= 0 && index < columns.size())
            c = columns.get(index);
        return c;
    }


    /** Returns the column with the given name (compared case-insensitively), or null. */
    public ColumnMetaData getColumnMetaData(ColumnName cname) {
        return byName.get(cname);
    }


    /** Returns all columns, in the order given to the constructor (read-only). */
    public List<ColumnMetaData> getColumnMetaData() {
        return columns;
    }


    /** Returns the ALL CAPS name of the column at the given index (see getColumnMetaData(int)), or null. */
    public String getColumnName(int index) {
        ColumnMetaData c = getColumnMetaData(index);
        return (c == null) ? null : c.getColumnName();
    }


    /** Looks up a column by ColumnName (or by any object's string form); null if not found. */
    @Override
    public MetaData getMetaData(Object column) {
        if (column == null) return null;
        return getColumnMetaData(column instanceof ColumnName
                ? (ColumnName) column : new ColumnName(column.toString()));
    }


    /** Same as getColumnMetaData(int). */
    @Override
    public MetaData getMetaData(int index) {
        return getColumnMetaData(index);
    }


    /** Returns the number of columns. */
    @Override
    public int size() {
        return columns.size();
    }


    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof and returns false.
        if (this == obj) return true;
        if (!(obj instanceof TableMetaData)) return false;
        TableMetaData o = (TableMetaData) obj;
        return tableName.equals(o.tableName)
            && columns.equals(o.columns)
            && pseudoKey == o.pseudoKey;
    }


    @Override
    public int hashCode() {
        // The mutable pseudo-key flag is left out, so the hash does not change after construction.
        int hash = 3;
        hash = 41 * hash + tableName.hashCode();
        hash = 41 * hash + columns.hashCode();
        return hash;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder()
                .append(tableName)
                .append("(cols='").append(columns.size()).append("',")
                .append(" keyCols='").append(getNumKeyColumns()).append("',")
                .append(" pseudoKey='").append(pseudoKey).append("')");
        for (ColumnMetaData c : columns) {
            sb.append("\n    ").append(c);
        }
        return sb.toString();
    }

// END CLASS 'TableMetaData'

}
