/*
 * Holds a record's columns, in index order, together with a TokenStore that answers every token
 * and environment lookup. Columns are filled through addColumnValue, which either adds a before or
 * after value to an existing column or appends a new composite column, so values for index n can
 * only arrive once indexes 0 to n-1 exist. Callers such as DsOperation reach columns and tokens
 * through the delegating getters, and equality and hashing look at the columns only.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.util.Convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class DsRecord implements Iterable<DsColumn> {
    private final ArrayList<DsColumn> columns;
    private final TokenStore tokenStore;

    /**
     * Cache for isChanged(): null until the first call, then the computed answer.
     */
    private Boolean isChanged = null;

    protected DsRecord() {
        this(new ArrayList<DsColumn>(), TokenStoreFactory.getTokenStore());
    }

    /**
     * Copies the array's elements into a new list sized to the array; a null array throws
     * NullPointerException on columns.length.
     */
    public DsRecord(DsColumn[] columns) {
        this(new ArrayList<DsColumn>(columns.length), TokenStoreFactory.getTokenStore());
        this.columns.addAll(Arrays.asList(columns));
    }

    public DsRecord(ArrayList<DsColumn> cols) {
        this(cols, TokenStoreFactory.getTokenStore());
    }

    /**
     * The given list is stored as is, not copied, so later changes the caller makes to it show in
     * this record.
     */
    public DsRecord(ArrayList<DsColumn> cols, TokenStore tStore) {
        columns = cols;
        tokenStore = tStore;
    }

    public void addColumnAfterValue(final int colIndex, final String val, byte[] img) {
        addColumnValue(colIndex, new DsColumnAfterValue(val, img));
    }

    public void addColumnBeforeValue(final int colIndex, final String val, byte[] img) {
        addColumnValue(colIndex, new DsColumnBeforeValue(val, img));
    }

    /**
     * Example with two columns present: index 1 adds the value to the existing second column,
     * index 2 appends a new DsColumnComposite holding it (size becomes 3), and index 4 throws. A
     * negative index takes the first branch and fails in columns.get.
     */
    public void addColumnValue(final int colIndex, final DsColumnValue col) {
        if (colIndex < columns.size()) {
            DsColumn columnValue = columns.get(colIndex);
            columnValue.add(col);
        } else if (colIndex == columns.size()) {
            DsColumn composite = new DsColumnComposite();
            composite.add(col);
            columns.add(composite);
        } else if (colIndex > columns.size()) {
            throw new UnsupportedOperationException("Columns must be added sequentially to Record");
        }
    }

    protected final void addColumnComposite(final DsColumnComposite col) {
        columns.add(col);
    }

    public DsColumn getColumn(int index) {
        return columns.get(index);
    }

    public String getBeforeValue(final int colIndex) {
        return columns.get(colIndex).getBeforeValue();
    }

    public String getAfterValue(final int colIndex) {
        return columns.get(colIndex).getAfterValue();
    }

    public String getEnv(final String type, final String key) {
        return tokenStore.getEnv(type, key);
    }

    public void setEnv(final String type, final String key, final String value) {
        tokenStore.setEnv(type, key, value);
    }

    protected void setUserToken(final String key, final String value) {
        tokenStore.setUserToken(key, value);
    }

    protected void setGGToken(final String key, final String value) {
        tokenStore.setGGToken(key, value);
    }

    public Set<String> getTokenKeys() {
        return tokenStore.getTokenKeys();
    }

    public DsToken getToken(final String key) {
        return tokenStore.getToken(key);
    }

    public DsToken getUserToken(final String key) {
        return tokenStore.getUserToken(key);
    }

    public DsToken getGGToken(final String key) {
        return tokenStore.getGGToken(key);
    }

    protected Map<String, DsToken> getTokens() {
        return tokenStore.getTokens();
    }

    protected Map<String, DsToken> getUserTokens() {
        return tokenStore.getUserTokens();
    }

    protected Map<String, DsToken> getGGTokens() {
        return tokenStore.getGGTokens();
    }

    public DsColumn[] toArray() {
        return columns.toArray(new DsColumn[columns.size()]);
    }

    /**
     * Returns the internal list itself, so adding or removing through it changes this record.
     */
    public List<DsColumn> getColumns() {
        return this.columns;
    }

    public int size() {
        return columns.size();
    }

    /**
     * Scans the columns only on the first call, stopping at the first changed one, and returns the
     * stored result on every later call.
     */
    public boolean isChanged() {
        if (isChanged != null)
            return isChanged;

        for (DsColumn c : columns) {
            if (c.isChanged()) {
                isChanged = true;
                return isChanged;
            }
        }
        isChanged = false;
        return isChanged;

    }

    private String columnsToString() {
        String s = "Columns (" + columns.size() + "): ";
        for (DsColumn c : columns)
            s += (c.toString() + ", ");

        return s;
    }

    @Override
    public String toString() {
        // Each token section prints None when its map is empty.
        String s = "GGTokens: ";
        s += (getGGTokens().isEmpty() ? "None" : Convert.mapToString(getGGTokens()));
        s += "\n";

        s += "User-Tokens: ";
        s += (getUserTokens().isEmpty() ? "None" : Convert.mapToString(getUserTokens()));
        s += "\n";

        s += "Record: " + columnsToString();
        return s;
    }

    @Override
    public ListIterator<DsColumn> iterator() {
        return columns.listIterator();
    }

    /**
     * Two records are equal when their column lists are equal; tokens are not compared, and a null
     * or non-DsRecord argument gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DsRecord))
            return false;
        DsRecord r = ((DsRecord) o);
        return r.columns.equals(this.columns);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + (this.columns != null ? this.columns.hashCode() : 0);
        return hash;
    }
}
