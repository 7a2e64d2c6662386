package com.pelvofen.atg.datasource.meta;

/**
 * Implemented by DsMetaData, where both lookups return TableMetaData, the index follows table-name
 * sort order and an out-of-range index throws.
 */
public interface MetaData {

    /**
     * Extracts user-defined table meta data that correspond to a table.
     *
     * @param table on which a MetaData is required.
     * @return the meta data or null if the table is not found.
     */
    MetaData getMetaData(Object table);

    /**
     * Extracts user-defined table meta data that correspond to a
     * particular table starting with index position.
     *
     * @param index offset position of the table to return meta data for.
     * @return the meta data at the given index.
     */
    MetaData getMetaData(int index);

    /**
     * Returns number of tables in this meta grouping
     *
     * @return the count of tables in this meta grouping
     */
    int size();
}
