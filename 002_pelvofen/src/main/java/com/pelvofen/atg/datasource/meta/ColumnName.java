package com.pelvofen.atg.datasource.meta;

import com.pelvofen.atg.util.Convert;

import java.util.Locale;

/**
 * Raw Comparable: compareTo casts its argument, so a non-ColumnName throws ClassCastException.
 */
public class ColumnName implements Comparable {
    private final String columnName;
    private final String columnNameOriginal;


    public ColumnName(String cname) {
        if (cname == null)
            throw new IllegalArgumentException("Column name must be a non-null String value");
        columnNameOriginal = cname;
        // providing for common format for names; default output format for columns is ALLCAPS
        columnName = cname.toUpperCase(Locale.ENGLISH);
    }


    /** Returns the column name in ALL CAPS. */
    public String getColumnName() {
        return columnName;
    }


    /** Returns the column name exactly as provided, no conversion.  */
    public String getOriginalColumnName() {
        return columnNameOriginal;
    }


    /** Converts the original column name to camel case. */
    public String toCamelCase() {
        return Convert.toCamelCase(columnNameOriginal);
    }


    @Override
    public String toString() {
        return columnName;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ColumnName)) return false;
        ColumnName rhs = (ColumnName) obj;

        // Compares the upper-cased form, so "id" and "ID" are equal.
        return this.columnName.equals(rhs.columnName);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 79 * hash + (this.columnName != null ? this.columnName.hashCode() : 0);
        return hash;
    }

    @Override
    public int compareTo(Object obj) {
        if (this == obj) return 0;
        ColumnName c = (ColumnName)obj;
        // Orders by the upper-cased name, consistent with equals.
        return columnName.compareTo(c.columnName);
    }
}
