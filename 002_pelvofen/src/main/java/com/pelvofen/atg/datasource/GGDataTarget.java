package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.DsMetaData;

/**
 * A data target plugin interface. 
 *
 */
public interface GGDataTarget {

    /**
     * Save a transaction to data target. 
     * @param transaction to save.
     */
    void save(DsTransaction transaction);

    /**
     * @return the name of this implementation. 
     */
    String getName();

    /**
     * @return the data target meta data. 
     */
    DsMetaData getMetaData();

    /**
     * Get status for the adapter.
     * @return a String with a status summary.
     */
    String getStatusReport();

    /**
     * Start the data target.
     */
    void start();

    /**
     * Suspend operation of the data target.
     */
    void suspend();

    /**
     * Resume operation of the data target,when in a paused state.
     */
    void resume();

    /**
     * Request the data target to exit immediately. The data target should not
     * persist any data.
     */
    void close();

}
