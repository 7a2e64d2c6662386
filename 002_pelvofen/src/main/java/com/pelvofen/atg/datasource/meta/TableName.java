package com.pelvofen.atg.datasource.meta;

import java.util.Locale;

/**
 * A table name of the form <code>[catalog.][schema.]table</code>. The original text is kept;
 * equals, hashCode and compareTo use the upper-cased full name, so "hr.emp" and "HR.EMP" are equal.
 * The last dot separates the table; of what precedes it, text before the first dot is the catalog
 * (only when there are at least three parts) and the rest is the schema.
 */
public class TableName implements Comparable<TableName> {
    private final String originalName;
    private final String fullName;
    private final String originalShortName;
    private final String shortName;
    private final String schemaName;
    private final String catalogName;


    public TableName(String tname) {
        if (tname == null)
            throw new IllegalArgumentException("Table name must be a non-null String value");
        originalName = tname;
        // providing for common format for names; default output format for tables is ALLCAPS
        fullName = tname.toUpperCase(Locale.ENGLISH);

        int lastDot = tname.lastIndexOf('.');
        originalShortName = tname.substring(lastDot + 1);
        String prefix = (lastDot < 0) ? "" : tname.substring(0, lastDot);
        int firstDot = prefix.indexOf('.');
        String schema = (firstDot < 0) ? prefix : prefix.substring(firstDot + 1);
        String catalog = (firstDot < 0) ? "" : prefix.substring(0, firstDot);

        shortName = originalShortName.toUpperCase(Locale.ENGLISH);
        schemaName = schema.toUpperCase(Locale.ENGLISH);
        catalogName = catalog.toUpperCase(Locale.ENGLISH);
    }


    /** Returns the full name as given (including any catalog and schema) in ALL CAPS. */
    public String getFullName() {
        return fullName;
    }


    /** Returns the table part only (no catalog or schema) in ALL CAPS. */
    public String getShortName() {
        return shortName;
    }


    /** Returns the schema in ALL CAPS, or "" (never null) when the name has no schema. */
    public String getSchemaName() {
        return schemaName;
    }


    /** True if the name is qualified by a (non-empty) schema. */
    public boolean hasSchemaName() {
        return schemaName.length() > 0;
    }


    /** Returns the catalog in ALL CAPS, or "" (never null) when the name has no catalog. */
    public String getCatalogName() {
        return catalogName;
    }


    /** Returns the full name exactly as provided, no conversion. */
    public String getOriginalName() {
        return originalName;
    }


    /** Returns the table part only, exactly as provided, no conversion. */
    public String getOriginalShortName() {
        return originalShortName;
    }


    @Override
    public String toString() {
        return fullName;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // A null argument fails instanceof and returns false.
        if (!(obj instanceof TableName)) return false;
        // Compares the upper-cased form, so "emp" and "EMP" are equal.
        return fullName.equals(((TableName) obj).fullName);
    }


    @Override
    public int hashCode() {
        int hash = 7;
        hash = 83 * hash + fullName.hashCode();
        return hash;
    }


    /** Orders by the upper-cased full name, consistent with equals. */
    @Override
    public int compareTo(TableName t) {
        if (this == t) return 0;
        return fullName.compareTo(t.fullName);
    }
}
