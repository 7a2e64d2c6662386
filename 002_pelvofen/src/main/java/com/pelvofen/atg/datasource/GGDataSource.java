package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.DsMetaData;

import java.util.List;

/**
 * An interface for a data source plugin.
 */
public interface GGDataSource {
    /**
     * Status values with a numeric code.
     */
    static enum Status {

        /**
         * The numeric codes are fixed per constant and are not the ordinal: UNKNOWN is -1, so
         * ordinal() is always code + 1. Use getCode() when a number leaves this enum.
         */
        UNKNOWN(-1), OK(0), ABEND(1), REDO(2), ABORT(3), CHKPT(4), NO_CHKPT(5); 

        private final int code;

        private Status(int val) {
            this.code = val;
        }

        /**
         * @return the description of this status.
         */
        public String getDesc() {
            // Status does not override toString(), so super.toString() gives the constant name,
            // e.g. "REDO(2)".
            return super.toString() + "(" + code + ")";
        }

        /**
         * @return the status code for this status
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * @return the data source configuration
     */
    DsConfiguration getConfig();

    /**
     * Add a data source listener to be notified on commits, etc.
     * @param s DataSourceListener callback object to register
     */
    void addDataSourceListener(DataSourceListener s);

    /**
     * Remove a data source listener.
     * @param s DataSourceListener callback object to unregister
     */
    void removeDataSourceListener(DataSourceListener s);

    /**
     * @return the list of registered data source listeners
     */
    List<DataSourceListener> getDataSourceListeners();

    /**
     * @return the data source implementation name. 
     */
    String getName();

    /**
     * @return the reference to the meta data required for the data source.
     */
    DsMetaData getMetaData();

    /**
     * Get status for the adapter.
     * @return a String with a status summary.
     */
    String getStatusReport();

    /**
     * @return a version string with the product version. 
     */
    String getVersion();

    /**
     * Start the data source
     */
    void start();

    /**
     * Suspend operation of the data source. 
     */
    void suspend();

    /**
     * Resume operation of the data source, when in suspended state. 
     */
    void resume();

    /**
     * Request the data source to exit immediately. The data source should not
     * persist any data or call checkpoint.
     */
    void close();

}
